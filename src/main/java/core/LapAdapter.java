/*
 * The laps, one row each: lap number, lap time and the total time at the end of that lap. The lap
 * list, share and export all read the laps from here.
 */
package core;

import util.VersionUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import one.vik.stopwatch.R;

public class LapAdapter extends RecyclerView.Adapter<LapAdapter.LapHolder> {
  private final LayoutInflater inflater;
  private ArrayList<Long> laps = new ArrayList<>();

  static class LapHolder extends RecyclerView.ViewHolder {
    final TextView lapNumber;
    final TextView lapTime;
    final TextView totalTime;

    LapHolder(View view) {
      super(view);
      lapNumber = view.findViewById(R.id.lapNumber);
      lapTime = view.findViewById(R.id.lapTime);
      totalTime = view.findViewById(R.id.totalTime);
    }
  }

  public LapAdapter(Context context) {
    inflater = LayoutInflater.from(context);
  }

  public long getLapTime(int position) {
    return laps.get(position);
  }

  /** The sum of the laps up to and including position. */
  public long getTotalTime(int position) {
    long total = 0L;
    for (int i = 0; i <= position; i++) {
      total += laps.get(i);
    }
    return total;
  }

  void addLap(long lapTime) {
    laps.add(lapTime);
    notifyItemInserted(laps.size() - 1);
  }

  void setLaps(ArrayList<Long> laps) {
    this.laps = laps;
    notifyDataSetChanged();
  }

  @Override
  public LapHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new LapHolder(inflater.inflate(R.layout.item_lap, parent, false));
  }

  @Override
  public void onBindViewHolder(LapHolder holder, int position) {
    holder.lapNumber.setText(String.valueOf(position + 1));
    holder.lapTime.setText(VersionUtils.formatTime(getLapTime(position)));
    holder.totalTime.setText(VersionUtils.formatTime(getTotalTime(position)));
  }

  @Override
  public int getItemCount() {
    return laps.size();
  }
}
