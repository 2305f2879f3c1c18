/*
 * Immutable pair of field names on the close entity, set once in the constructor and read through
 * getters; the book type field name may be empty when there is no book type.
 */
package kd.bos.ext.fi.operation.closeperiod;

/**
 * 账簿注册信息：结账实体上的组织字段、账簿类型字段（无账簿类型时为空）
 *
 */
public class BookRegisterInfo {
    private final String orgFieldOnCloseEntity;
    private final String bookTypeFieldOnCloseEntity;

    public BookRegisterInfo(String orgFieldOnCloseEntity, String bookTypeFieldOnCloseEntity) {
        this.orgFieldOnCloseEntity = orgFieldOnCloseEntity;
        this.bookTypeFieldOnCloseEntity = bookTypeFieldOnCloseEntity;
    }

    public String getOrgFieldOnCloseEntity() {
        return orgFieldOnCloseEntity;
    }

    public String getBookTypeFieldOnCloseEntity() {
        return bookTypeFieldOnCloseEntity;
    }
}
