/* Small replacement for Tiny (com.zxy.tiny, not served): chooses the output type of a source. */
package com.zxy.tiny.core;

import java.io.File;

public class TypeDispatcher {

    private final File source;

    public TypeDispatcher(File source) {
        this.source = source;
    }

    public FileCompressEngine asFile() {
        return new FileCompressEngine(source);
    }
}
