/*
 * Holds one purchase. Only the game order id and the extras can be read back, and QuYouSdk.pay
 * echoes them to the PayListener.
 */
package cn.tellevel.qysdk.bean;

import java.math.BigDecimal;

/**
 * One purchase as the game asks for it.
 */
public class OrderBean {
    private String goodsDesc;
    private String gameOrderId;
    private String goodsName;
    /**
     * Primitive, so an unset count is 0 rather than null.
     */
    private int goodsCount;
    /**
     * BigDecimal keeps a price such as 6.00 exact, scale included; 6.00 and 6.0 are not equal
     * under equals.
     */
    private BigDecimal amount;
    private String goodsID;
    private String extrasParams;
    private int isWeiGame;

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    /**
     * Returned to the listener as cpOrderId on success and failure alike.
     */
    public String getGameOrderId() {
        return gameOrderId;
    }

    public void setGameOrderId(String gameOrderId) {
        this.gameOrderId = gameOrderId;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setGoodsCount(int goodsCount) {
        this.goodsCount = goodsCount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setGoodsID(String goodsID) {
        this.goodsID = goodsID;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    public void setIsWeiGame(int isWeiGame) {
        this.isWeiGame = isWeiGame;
    }
}
