/*
 * Holds one synthesis result (an index, the voice bytes, the text they came from and a finished
 * flag), with plain accessors and a diagnostic toString.
 */
package com.velvalia.ejttsplayer;

final class SynthResult
{
  private int index;
  private byte[] voiceData;
  private String currentText;
  private boolean finished;

  public final byte[] getVoiceData()
  {
    return this.voiceData;
  }
  public final void setVoiceData(byte[] voiceData) {
    this.voiceData = voiceData;
  }
  public final int getIndex() {
    return this.index;
  }
  public final void setIndex(int index) {
    this.index = index;
  }
  public final String getCurrentText() {
    return this.currentText;
  }
  public final void setCurrentText(String currentText) {
    this.currentText = currentText;
  }
  public final boolean isFinished() {
    return this.finished;
  }
  public final void setFinished(boolean finished) {
    this.finished = finished;
  }

  /**
   * Null data or text is reported as length 0; the text is also shown one char per bracket pair,
   * so "a b" prints as [a][ ][b] and spaces or control chars become visible.
   */
  public final String toString() {
    StringBuffer info = new StringBuffer();
    if (this.voiceData != null)
      info.append("mVoiceData length:").append(this.voiceData.length).append("\n");
    else {
      info.append("mVoiceData length:").append(0).append("\n");
    }

    if (this.currentText != null) {
      info.append("mCurrentSynthText length:").append(this.currentText.length()).append("\n");
      info.append("mCurrentSynthText:").append(this.currentText).append("\n");

      for (int i = 0; i < this.currentText.length(); i++) {
        info.append("[").append(this.currentText.charAt(i)).append("]");
      }

      info.append("\n");
    } else {
      info.append("mCurrentSynthText length:").append(0).append("\n");
    }

    return info.toString();
  }
}
