// Stand-in for the shop base module's user query (kd.occ.ocbase): the user service's request.
package kd.occ.ocbase.common.pojo.dto.member.user;

public class QueryUserByIdDTO {
    private long userId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
