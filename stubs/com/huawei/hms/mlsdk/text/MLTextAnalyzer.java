/* Stand-in for Huawei HMS ML Kit text recognition (service not available here): the text analyzer. The ML Kit
   engine is not here, so every analysis is a task that fails through its failure listener. */
package com.huawei.hms.mlsdk.text;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;

public class MLTextAnalyzer {
    private final MLLocalTextSetting setting;

    public MLTextAnalyzer(MLLocalTextSetting setting) {
        this.setting = setting;
    }

    public Task<MLText> asyncAnalyseFrame(MLFrame frame) {
        return new Task<>(new IllegalStateException("Huawei ML text recognition is not available here"));
    }

    /**
     * No analysis ever runs, so there is nothing to stop.
     */
    public void stop() throws IOException {
    }
}
