/*
 * Writes a string to a file on a background thread: it writes a numbered temporary file, then
 * renames it over the target. Each run takes the next number from a shared counter. A static
 * marker of the newest number already renamed makes an older write that finishes late delete its
 * file instead of replacing newer data. The inputs are the file name, then the data; with fewer
 * than two inputs it returns false without writing.
 */
package com.android.game;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class CPFileDataWriteAsync extends AsyncTask<String, Integer, Boolean> {

    private static int LAST_SAVED = 0;
    private static int ASYNC_SAVE_COUNT = 0;

    @Override
    protected void onPreExecute() {
        return;
    }

    protected Boolean doInBackground(String... inputStrings) {
        if(inputStrings.length > 1) {
            String fileName = inputStrings[0];
            String data = inputStrings[1];
            if(isCancelled()) {
                GameActivity.logDebug("CPFileDataWriteAsync::writeFileDataToDiskAsyncJava was cancelled");
                return Boolean.FALSE;
            }
            else {
                try {
                    // Example: with target save.dat, the third call writes save.dat.3.
                    int saveCount = ++ASYNC_SAVE_COUNT;
                    String tempFileName = fileName + "." + saveCount;
                    // A failed write still closes the stream and leaves no temporary file.
                    try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(tempFileName))) {
                        outputStreamWriter.write(data);
                    } catch (Exception e) {
                        new File(tempFileName).delete();
                        throw e;
                    }
                    // Example: writes 4 and 5 overlap and 5 is renamed first, so LAST_SAVED
                    // becomes 5. Write 4 then finds 4 > 5 false and deletes its temporary file.
                    if (saveCount > LAST_SAVED) {
                        // This is newer than the last save we've written, so go ahead and do it.
                        File file = new File(tempFileName);
                        File newFile = new File(fileName);
                        if (file.renameTo(newFile)) {
                            LAST_SAVED = saveCount;
                        } else {
                            GameActivity.logError("failed to rename: " + tempFileName);
                        }
                    } else {
                        // We have gotten a later save then this one, so just delete this one.
                        File file = new File(tempFileName);
                        if (!file.delete()) {
                            GameActivity.logError("failed to delete: " + tempFileName);
                        }
                    }
                }
                catch (Exception e) {
                    GameActivity.logError("CPFileDataWriteAsync::writeFileDataToDiskAsyncJava Exited by exception");
                    return Boolean.FALSE;
                }
            }
            // True means the data was written, even if the rename or delete afterwards failed and
            // was only logged.
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }
}
