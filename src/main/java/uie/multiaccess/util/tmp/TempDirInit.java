package uie.multiaccess.util.tmp;

import android.content.Context;

public final class TempDirInit {
  private static String tempDir = null;

  // Points java.io.tmpdir at an app-private directory, once per process.
  public static void setupTempDir(Context context) {
    // Only the first call in a process sets the directory. Later calls keep it, whatever context
    // they pass.
    if (tempDir == null) {
      tempDir = context.getDir("dxFiles", Context.MODE_PRIVATE).getPath();
      System.setProperty("java.io.tmpdir", tempDir);
    }
  }

}
