/*
 * Holds one purchase option's display data: card name, usage period, price text and an image, with
 * plain getters and setters.
 */
package com.zentavex.entity;

import android.graphics.Bitmap;

public class AppPrice {
    private String cardName;
    private String useTime;
    private String price;
    private Bitmap buyImg;
    
    public String getCardName() {
        return cardName;
    }
    public void setCardName(String cardName) {
        this.cardName = cardName;
    }
    public String getUseTime() {
        return useTime;
    }
    public void setUseTime(String useTime) {
        this.useTime = useTime;
    }
    public String getPrice() {
        return price;
    }
    public void setPrice(String price) {
        this.price = price;
    }
    public Bitmap getBuyImg() {
        return buyImg;
    }
    public void setBuyImg(Bitmap buyImg) {
        this.buyImg = buyImg;
    }
    /**
     * The text includes only useTime and price; cardName and the Bitmap are left out, so two
     * options that differ only there print the same.
     */
    @Override
    public String toString() {
        return "AppPrice{" +
                "useTime=" + useTime +
                ", price=" + price +
                "}";
    }
}
