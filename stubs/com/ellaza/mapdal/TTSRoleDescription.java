// Stand-in for the map SDK's TTS voice role (com.ellaza.mapdal.TTSRoleDescription).
package com.ellaza.mapdal;

public class TTSRoleDescription {
    public int id;
    public String name;
    private String fileName;
    public int gender;

    public TTSRoleDescription(int id, String name, String fileName, int gender) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.gender = gender;
    }

    public String getFileName() {
        return fileName;
    }
}
