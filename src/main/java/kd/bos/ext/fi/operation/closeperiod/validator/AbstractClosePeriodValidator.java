/*
 * Base class for close-period validators: validate calls doValidate, which each subclass
 * implements. Subclasses report each problem through addCheckItemResult or addFlatError. Both
 * methods store the problem in a table keyed by organization id and book type id, and both also
 * add it as a validation message on the data entity. The book register info and app number are
 * plain fields that the caller sets before validation runs, and the two tables keep growing for
 * the life of the instance.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.operation.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;

/**
 * 结账校验器基类：账簿注册信息与应用编码由调用方设置；检查结果按组织、账簿类型保存，并写入校验结果
 *
 */
public abstract class AbstractClosePeriodValidator extends AbstractValidator {
    private BookRegisterInfo bookRegisterInfo;
    private String appNumber;
    /**
     * The row key is the organization id and the column key is the book type id; each cell holds a
     * list that add builds up.
     */
    private final Table<Long, Long, List<CloseCheckItemResult>> checkItemResults = HashBasedTable.create();
    private final Table<Long, Long, List<String>> flatErrors = HashBasedTable.create();

    @Override
    public void validate() {
        doValidate();
    }

    public abstract void doValidate();

    public BookRegisterInfo getBookRegisterInfo() {
        return bookRegisterInfo;
    }

    public void setBookRegisterInfo(BookRegisterInfo bookRegisterInfo) {
        this.bookRegisterInfo = bookRegisterInfo;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /**
     * 组织 -> 账簿类型 -> 检查项结果
     */
    public Table<Long, Long, List<CloseCheckItemResult>> getCheckItemResults() {
        return checkItemResults;
    }

    /**
     * 组织 -> 账簿类型 -> 错误信息
     */
    public Table<Long, Long, List<String>> getFlatErrors() {
        return flatErrors;
    }

    protected void addCheckItemResult(ExtendedDataEntity dataEntity, long orgId, long bookTypeId,
            CloseCheckItemResult result) {
        add(checkItemResults, orgId, bookTypeId, result);
        // The message joins name and description with a full-width colon and keeps the result's
        // own error level; for example, name A and description B give A：B.
        addMessage(dataEntity, result.getName() + "：" + result.getDescription(), result.getErrorLevel());
    }

    protected void addFlatError(ExtendedDataEntity dataEntity, long orgId, long bookTypeId, String message) {
        add(flatErrors, orgId, bookTypeId, message);
        // Flat errors are always reported at Error level.
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /**
     * Creates a cell's list on first use, so the first add for org 1 and book type 2 puts a new
     * one-element list and later adds append to it.
     */
    private static <T> void add(Table<Long, Long, List<T>> table, long orgId, long bookTypeId, T value) {
        List<T> values = table.get(orgId, bookTypeId);
        if (values == null) {
            values = new ArrayList<>();
            table.put(orgId, bookTypeId, values);
        }
        values.add(value);
    }
}
