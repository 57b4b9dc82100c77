package com.velvalia.ejttsplayer;

import java.util.ArrayList;

final class TrackEntry
{
  private static final String TAG = TrackEntry.class.getSimpleName();
  private int startMs;
  private int endMs;
  private int durationMs;

  public final int getEndMs()
  {
    return this.endMs;
  }
  public final void setEndMs(int pMs) {
    this.endMs = pMs;
  }

  public final int getDurationMs() {
    return this.durationMs;
  }
  public final void setDurationMs(int durationMs) {
    this.durationMs = durationMs;
  }

  public final boolean sameAs(TrackEntry pEntry)
  {
    return (pEntry != null) && (pEntry.startMs == this.startMs) && (pEntry.endMs == this.endMs) && (pEntry.durationMs == this.durationMs);
  }

  public final void setStartMs(int startMs)
  {
    this.startMs = startMs;
  }

  /**
   * Binary search for the entry whose startMs covers ms, assuming the list is sorted by startMs,
   * with -1 marking an open start. Returns null for a null or empty list.
   */
  public static TrackEntry findTrack(ArrayList<TrackEntry> trackList, int ms) {
    TrackEntry result = null;
    TrackEntry nextEntry = null;
    if(trackList == null)
    {
      String msg = TAG;
      msg = "trackList : " + trackList;
    }
    else
    {
      int size = trackList.size();
      if(size == 0)
      {
        String msg = TAG;
        msg = "trackList.size() : " + size;
      }
      else
      {
        int start = 0;
        int end = size;
        int middle = size / 2;
        while(true)
        {
          result = trackList.get(middle);
          if(middle + 1 < size)
          {
            nextEntry = trackList.get(middle + 1);
          }
          else
          {
            nextEntry = new TrackEntry();
            nextEntry.startMs = -1;
          }
          // Goes left when ms is before this entry. Example: starts 0, 100, 200 and ms 150 go from
          // index 1 into the break, since 150 is not past the next start of 200.
          if(((ms != -1) && ((result.startMs == -1) || (ms < result.startMs))))
          {
            if(middle == start)
            {
              break;
            }
            int dis = middle - start;
            end = middle;
            middle = start + dis / 2;
          }
          else
          {
            // Stops when ms falls between this start and the next; ms -1 always moves right toward
            // the last entry.
            if(!((ms == -1) || ((nextEntry.startMs != -1) && (ms > nextEntry.startMs))))
            {
              break;
            }
            start = middle;
            int dis = end - middle;
            middle += dis / 2;
          }
        }
      }
    }
    return result;
  }
}
