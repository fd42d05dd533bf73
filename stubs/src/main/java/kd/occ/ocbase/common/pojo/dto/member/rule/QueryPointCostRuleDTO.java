// Stand-in for the shop base module's point cost rule query (kd.occ.ocbase): the rule service's request.
package kd.occ.ocbase.common.pojo.dto.member.rule;

public class QueryPointCostRuleDTO {
    private long useOrgId;
    private long channelId;
    private String bizTypeNum;
    private String currencyNum;
    private String bizTime;

    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getBizTypeNum() {
        return bizTypeNum;
    }

    public void setBizTypeNum(String bizTypeNum) {
        this.bizTypeNum = bizTypeNum;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }

    public String getBizTime() {
        return bizTime;
    }

    public void setBizTime(String bizTime) {
        this.bizTime = bizTime;
    }
}
