/* Stand-in for Tencent GDT ads SDK (service not available here): the native ad load callbacks; only onNoAD is ever called. */
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

import java.util.List;

public interface NativeADUnifiedListener {
    void onNoAD(AdError adError);

    void onADLoaded(List<NativeUnifiedADData> dataList);
}
