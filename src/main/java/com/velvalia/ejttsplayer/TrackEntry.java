package com.velvalia.ejttsplayer;

import java.util.ArrayList;

final class TrackEntry
{
  private static final String TAG = TrackEntry.class.getSimpleName();
  private int audioOffset;
  private int textStart;
  private int textEnd;

  public final int getTextStart()
  {
    return this.textStart;
  }
  public final void setTextStart(int textStart) {
    this.textStart = textStart;
  }

  public final int getTextEnd() {
    return this.textEnd;
  }
  public final void setTextEnd(int textEnd) {
    this.textEnd = textEnd;
  }

  public final boolean sameAs(TrackEntry pEntry)
  {
    return (pEntry != null) && (pEntry.audioOffset == this.audioOffset) && (pEntry.textStart == this.textStart) && (pEntry.textEnd == this.textEnd);
  }

  public final void setAudioOffset(int audioOffset)
  {
    this.audioOffset = audioOffset;
  }

  /**
   * Binary search for the entry whose audioOffset covers offset, assuming the list is sorted by
   * audioOffset, with -1 marking an open start. Returns null for a null or empty list.
   */
  public static TrackEntry findTrack(ArrayList<TrackEntry> trackList, int offset) {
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
            nextEntry.audioOffset = -1;
          }
          // Goes left when offset is before this entry. Example: starts 0, 100, 200 and offset 150 go
          // from index 1 into the break, since 150 is not past the next start of 200.
          if(((offset != -1) && ((result.audioOffset == -1) || (offset < result.audioOffset))))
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
            // Stops when offset falls between this start and the next; offset -1 always moves right
            // toward the last entry.
            if(!((offset == -1) || ((nextEntry.audioOffset != -1) && (offset > nextEntry.audioOffset))))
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
