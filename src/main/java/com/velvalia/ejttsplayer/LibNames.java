/*
 * Holds three library name strings that TTSPlayer2.setLibNames fills and SynthTask passes to
 * TtsSessions.sessionStart when a session opens; a name never set stays null.
 */
package com.velvalia.ejttsplayer;

final class LibNames
{
  private String cnLibName;
  private String enLibName;
  private String dmLibName;

  public final String getCnLibName()
  {
    return this.cnLibName;
  }
  public final void setCnLibName(String cnLibName) {
    this.cnLibName = cnLibName;
  }
  public final String getEnLibName() {
    return this.enLibName;
  }
  public final void setEnLibName(String enLibName) {
    this.enLibName = enLibName;
  }
  public final String getDmLibName() {
    return this.dmLibName;
  }
  public final void setDmLibName(String dmLibName) {
    this.dmLibName = dmLibName;
  }

  /**
   * Writes one "name = value" line per field; a null field prints as "null", as
   * StringBuffer.append does for a null String.
   */
  public final String toString() {
    StringBuffer info = new StringBuffer();
    info.append("cnLibName = ").append(this.cnLibName).append("\n");
    info.append("enLibName = ").append(this.enLibName).append("\n");
    info.append("dmLibName = ").append(this.dmLibName).append("\n");

    return info.toString();
  }
}
