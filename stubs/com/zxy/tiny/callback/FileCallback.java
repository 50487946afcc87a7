/* Small replacement for Tiny (com.zxy.tiny, not served): result of compressing into a file. */
package com.zxy.tiny.callback;

public interface FileCallback {
    void callback(boolean isSuccess, String outfile, Throwable t);
}
