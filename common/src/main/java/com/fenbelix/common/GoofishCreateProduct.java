/*
 * A plain mutable holder for the fields of a create-product request, with no validation or
 * defaults of its own. Primitive int fields read 0 when unset while boxed and reference fields
 * stay null, and channelPv and skuItems accept any structure as Object.
 */
package com.fenbelix.common;

import java.util.List;

/** 闲鱼发品接口入参。 */
public class GoofishCreateProduct {
    public Integer itemBizType;
    public Integer spBizType;
    public String channelCatId;
    public Object channelPv;
    public int price;
    public Integer originalPrice;
    public int expressFee;
    public int stock;
    public Integer stuffStatus;
    public String serviceSupport;
    public Object skuItems;
    public String userName;
    public int province;
    public int city;
    public int district;
    public String title;
    public String content;
    /** 图片 URL */
    public List<String> images;
    public List<String> whiteImages;
    public List<String> detailImages;
}
