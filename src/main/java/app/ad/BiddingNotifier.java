/*
 * Reports an auction outcome for an ad object through its win or loss notification call. Which
 * call is made depends on a result code kept in shared static state.
 */
package app.ad;

import com.qq.e.comm.pi.IBidding;

import java.util.HashMap;
import java.util.Map;

/**
 * BiddingNotifier类
 *
 * <p>核心功能：调用广告对象的方法，向优量汇发送竞价结果的通知</p>
 *
 */
public abstract class BiddingNotifier {
    /**
     * 向优量汇发送竞价结果的通知
     */
    public static void sendBiddingResult(IBidding bidding, int secondPrice,int winCpm,int burst){
        // The code is read from the static field, so setBiddingResult must run first. 0 sends a
        // win, the listed codes send a loss, and anything else, including the initial -1, sends
        // nothing.
        switch (biddingResult){
            case 0:
                Map<String,Object> mapWin =new HashMap();
                mapWin.put("expectCostPrice",Math.max(secondPrice, winCpm)); // 期望成本价
                mapWin.put("highestLossPrice", burst);
                bidding.sendWinNotification(mapWin);
                break;
            case 1:
            case 2:
            case 101:
            case 10001:
                Map<String,Object> mapLoss =new HashMap();
                mapLoss.put("winPrice",winCpm);  //  获胜价格
                mapLoss.put("lossReason",biddingResult);
                mapLoss.put("adnId","2"); // 胜出广告源ID为2
                bidding.sendLossNotification(mapLoss);
                break;
            default:
                break;
        }

    }
    private static int biddingResult = -1; // 竞价结果

    /**
     * 设置竞价结果
     */
    public static void setBiddingResult(int biddingResult){
        BiddingNotifier.biddingResult = biddingResult;
    }
}
