/*
 * Before period closing, works out the close period and the following period for each organisation
 * and book type, and stores both on the shared CloseData entries. When a target period is chosen
 * in the close monitor, the current period must lie before it. For the general ledger, an opened
 * period just before the target is closed instead. Period order is taken from period ids, in the
 * comparisons and in every bd_period query.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 结账前计算结账期间
 * 
 */
public class ReachPeriodValidator extends AbstractClosePeriodValidator {
    /**
     * Built by the caller and keyed by organisation id and book type id; the close and next period
     * ids set here are written into its entries, which the caller also holds.
     */
    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    public ReachPeriodValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.closeDataTable = closeDataTable;
    }

    /**
     * 结账时，校验当前期间是否大于等于所选期间（从结账监控传入），并计算结账期间及下一期间
     */
    @Override
    public void doValidate()  {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String orgProp = getBookRegisterInfo().getOrgFieldOnCloseEntity();
        String bookTypeProp = getBookRegisterInfo().getBookTypeFieldOnCloseEntity();
        // Zero or less means no target period was chosen, and the current period is closed as is.
        long reachPeriodId = ClosePeriodOption.getReachPeriodId(getOption());
        // Being the general ledger both enables the opened-period rule and lets adjustment periods
        // count as previous and next periods.
        boolean isGL = "gl".equals(getAppNumber());
        // 校验期间
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long orgId = data.getLong(orgProp + ".id");
            // Close entities without a book type field use book type 0, which must match how the
            // table was keyed.
            long bookTypeId = StringUtils.isNotEmpty(bookTypeProp) ? data.getLong(bookTypeProp + ".id") : 0L;
            ClosePeriodService.CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            if (closeData == null) {
                // 没有结账数据
                continue;
            }
            long curPeriodId = closeData.getBookVO().getCurPeriodId();
            long closePeriodId = curPeriodId;
            // 计算结账期间
            if (reachPeriodId > 0) {
                // Previous period of the target, found in the current period's period type; any
                // missing period makes this 0.
                long previousPeriod = getSelfPreviousPeriodIdByReachPeriodId(curPeriodId, reachPeriodId, isGL);
                String icon = "/icons/pc/entrance/cn_dianzihuidan_48_48.png";
                // An opened GL period is closed even if it lies before the current period, and it
                // skips the next-period lookup below.
                if (isGL && isGLOpenedPeriod(orgId, bookTypeId, previousPeriod)) {
                    // 总账的前一期间如果是已打开期间，就用前一期间做结账期间
                    closePeriodId = previousPeriod;
                    closeData.setGLOpenedPeriod(true);
                } else {
                    // With periods 104 to 107 consecutive in one type and current 105, target 107
                    // gives previous 106, so 105 is closed; target 105 gives 104 and fails. A
                    // previous period of 0 also fails whenever the current period is set.
                    if (previousPeriod < curPeriodId) {
                        CloseCheckItemResult closeCheckItemResult = CloseCheckItemResult.buildFailed(
                                ResManager.loadKDString("期间范围不符", "ReachPeriodValidator_0", "bos-ext-fi"),
                                ResManager.loadKDString("当前期间大于或等于待结账期间", "ReachPeriodValidator_1", "bos-ext-fi"),
                                icon, null, null);
                        closeCheckItemResult.setErrorLevel(ErrorLevel.FatalError);
                        addCheckItemResult(dataEntity, orgId, bookTypeId, closeCheckItemResult);
                        continue;
                    }
                }
            }
            // Without a GL opened period, the close period stays the current period; the target
            // only checks whether closing is allowed.
            closeData.setClosePeriodId(closePeriodId);
            // 总账打开的期间，不需要获取下期间
            if (!closeData.isGLOpenedPeriod()) {
                Long nextPeriodId = getNextPeriodId(closeData.getClosePeriodId(), isGL);
                // 下期间不存在
                if (nextPeriodId == 0) {
                    addFlatError(dataEntity, orgId, bookTypeId,
                            ResManager.loadKDString("结账期间的下一期间不存在，请前往期间基础资料维护", 
                                    "ReachPeriodValidator_2", "bos-ext-fi"));
                }
                closeData.setNextPeriodId(nextPeriodId);
            }
        }
    }

    /**
     * 根据期间，获取相同期间类型的下一期间
     * 
     * @param closePeriodId 结账期间
     * @param includeAdjustPeriod 是否包含调整期间
     * @return
     */
    private Long getNextPeriodId(Long closePeriodId, boolean includeAdjustPeriod) {
        // An unknown close period, including id 0, yields 0, which the caller treats as no next
        // period.
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(closePeriodId, "bd_period");
        if (curPeriod == null) {
            return 0L;
        }
        long periodTypeId = curPeriod.getLong("periodtype.id");
        QFilter filter = new QFilter("id", ">", closePeriodId).and("periodtype", "=", periodTypeId);
        if (!includeAdjustPeriod) {
            filter.and("isadjustperiod", "=", false);
        }
        // The smallest id above the close period in the same period type is taken as the next
        // period.
        List<Object> nextPeriodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", filter.toArray(), "id asc", 1);
        if (!nextPeriodIds.isEmpty()) {
            return (Long) nextPeriodIds.get(0);
        }
        return 0L;
    }

    /**
     * 按所选期间的年、号、是否调整期间，找到当前期间类型的前期间
     * 
     * @param curPeriodId 当前期间
     * @param reachPeriodId 所选期间
     * @return 满足所选期间的前期间
     */
    private long getSelfPreviousPeriodIdByReachPeriodId(long curPeriodId, long reachPeriodId, boolean includeAdjustPeriod) {
        // A current period of 0, meaning the book has none, makes every lookup below pointless, so
        // 0 is returned.
        if (curPeriodId == 0L) {
            return 0L;
        }
        // 加载当前期间，得到期间类型
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, "bd_period");
        if (curPeriod == null) {
            return 0L;
        }
        // 加载所选期间，得到期间年、号、是否调整期间
        DynamicObject reachPeriod = BusinessDataServiceHelper.loadSingleFromCache(reachPeriodId, "bd_period");
        if (reachPeriod == null) {
            return 0L;
        }
        // The target may belong to a different period type, so it is matched by year, number and
        // adjustment flag rather than by id.
        int reachPeriodYear = reachPeriod.getInt("periodyear");
        int reachPeriodNumber = reachPeriod.getInt("periodnumber");
        boolean isAdjustPeriod = reachPeriod.getBoolean("isadjustperiod");
        // 当前期间类型下，同样年、号、是否调整期间的期间
        long periodTypeId = curPeriod.getLong("periodtype.id");
        QFilter filter = new QFilter("periodtype", "=", periodTypeId)
                .and("periodyear", "=", reachPeriodYear)
                .and("periodnumber", "=", reachPeriodNumber)
                .and("isadjustperiod", "=", isAdjustPeriod);
        // 在当前期间类型下是否存在同样年、号、是否调整期间
        DynamicObject reachPeriodOnCurPeriodType = BusinessDataServiceHelper.loadSingleFromCache(
                "bd_period",    "id",    filter.toArray());
        // The current period type has no period matching the target, so there is no previous
        // period.
        if (reachPeriodOnCurPeriodType == null) {
            return 0L;
        }
        // 在同样的期间类型下，比该期间小的前期间
        filter = new QFilter("id", "<", reachPeriodOnCurPeriodType.getLong("id"))
                .and("periodtype", "=", periodTypeId);
        if (!includeAdjustPeriod) {
            filter.and("isadjustperiod", "=", false);
        }
        // The largest id below the matched period, in descending order limited to one row, is
        // taken as the previous period.
        List<Object> previousPeriodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", filter.toArray(), "id desc", 1);
        if (!previousPeriodIds.isEmpty()) {
            return (long) previousPeriodIds.get(0);
        }
        return 0L;
    }

    /**
     * True when gl_openedperiod has a row for this organisation, book type and period.
     */
    private boolean isGLOpenedPeriod(Long orgId, Long bookTypeId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId)
                .and("booktype", "=", bookTypeId)
                .and("period", "=", periodId);
        return QueryServiceHelper.exists("gl_openedperiod", filter.toArray());
    }
}
