/*
 * Holds balance settings: which currencies are enabled and whether they are shown combined, plus
 * currency names and icons, prices of goods and the list of subscription tabs. The fields use
 * snake_case names and have no setters, so values are read only through the accessors.
 * getMainPurchasableCurrency and getMainCurrencyAmount apply the same rule to pick the main
 * currency and its amount, so the two always agree.
 */
package com.zalsatix.eventbrowser.balance;

import com.zalsatix.model.coins.CoinsStats;

/**
 * Model for Balance Configuration: enabled currencies (coins, credits, combined) and purchasable goods
 */
public class BalanceConfig {
    private boolean coins_enabled;
    private boolean credits_enabled;
    private boolean  currency_enabled;
    private boolean separate_balance;
    private boolean interchangable;
    private boolean exchangable;
    private Currency coins;
    private Currency credits;
    private Currency combined;
    private Goods goods;
    /**
     * The subscription tabs to show ("inapp", "phone"); null or empty shows none.
     */
    private String[] subscriptions;

    public Goods getGoods() { return goods; }

    /**
     * Whether the balance screen shows the subscription tab of this kind.
     */
    public boolean hasSubscription(String kind) {
        // A null array or a kind that is not listed returns false.
        return subscriptions != null && java.util.Arrays.asList(subscriptions).contains(kind);
    }

    public boolean hasCurrencyEnabled(){
        return currency_enabled;
    }
    public boolean hasCoins(){
        return coins_enabled;
    }
    public boolean hasCredits(){
        return credits_enabled;
    }
    public boolean isSeparate(){ return separate_balance; }
    public boolean isInterchangable(){
        return interchangable;
    }
    public boolean isExchangable() {
        return exchangable;
    }

    public Currency getCoins() {
        return coins;
    }
    public Currency getCredits() {
        return credits;
    }
    public Currency getCombined() {
        return combined;
    }
    /**
     * "credits" and "coins" match exactly; any other value, including null, returns the combined
     * currency.
     */
    public Currency getCurrency( String currencyItem ){
        if( "credits".equals(currencyItem) ) return credits;
        if("coins".equals(currencyItem)) return coins;
        return combined;
    }
    public Currency getMainPurchasableCurrency(){
        // Combined is used only when the balance is not separate and both kinds are enabled.
        // Otherwise coins win if enabled, so with neither enabled this returns credits.
        if( ! isSeparate() && coins_enabled && credits_enabled ) return combined;
        return coins_enabled ? coins : credits;
    }
    /**
     * Same choice as getMainPurchasableCurrency, so the amount shown matches the currency name.
     */
    public int getMainCurrencyAmount( CoinsStats stats ){
        if( ! isSeparate() && coins_enabled && credits_enabled ) return stats.getCombined();
        return coins_enabled ? stats.getCoins() : stats.getCredits();
    }


    /**
     * An inner, non-static class, so each instance is tied to its enclosing BalanceConfig.
     */
    public class Currency{
        private String icon_url;
        private String name;

        public String getName() {
            // Null and empty names are returned unchanged; otherwise only the first character is
            // uppercased, using the default locale, so "coins" becomes "Coins".
            if (name == null || name.isEmpty()) return name;
            StringBuilder str = new StringBuilder();
            str.append(name.substring(0, 1).toUpperCase()).append(name.substring(1));
            return str.toString();
        }

        public String getIconUrl() {
            return icon_url;
        }
    }

    public class Goods {
        private GoodsItem emoticon_gift;
        private GoodsItem vote;

        public GoodsItem getEmoticonGiftItem() { return emoticon_gift; }
        public GoodsItem getVoteItem() { return vote; }
    }

    public class GoodsItem {
        private String price_currency;
        private int price_value;

        public String getCurrency() { return price_currency; }
        public int getValue() { return price_value; }
    }
}
