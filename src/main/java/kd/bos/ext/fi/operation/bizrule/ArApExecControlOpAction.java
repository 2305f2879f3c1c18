/*
 * Runs the payables execution-control check for an operation and aborts it with KDBizException
 * when the remote service reports errors for any selected bill. Delete, cancelpay and cancelrec
 * are checked when the transaction begins, and every other operation when it ends. The two
 * conditions are exact complements, so each operation is checked once. Both paths share
 * invokeApBizService, which asks the service for per-bill messages and turns them into one
 * exception.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 应收付系统执行监控操作服务检查
 *
 */
public class ArApExecControlOpAction extends AbstractOpBizRuleAction {
    /**
     * 删除、取消付款、取消收款操作在事务开始时检查
     *
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (this.operateMeta != null) {
            Object opName = this.operateMeta.get("type");
            Object opKey = this.operateMeta.get("key");
            // Delete is matched on the operation type, while the two cancel operations are matched
            // on the operation key.
            if ("delete".equals(opName)  || "cancelpay".equals(opKey)  || "cancelrec".equals(opKey)) {
                this.invokeApBizService(opName, e.getDataEntities());
            }
        }
    }

    /**
     * 其余操作在事务结束时检查
     *
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
            if (this.operateMeta != null) {
                Object opName = this.operateMeta.get("type");
                Object opKey = this.operateMeta.get("key");
               if (!"delete".equals(opName)  && !"cancelpay".equals(opKey)  && !"cancelrec".equals(opKey)) {
                   this.invokeApBizService(opName, e.getDataEntities());
               }
            }
    }

    /**
     * 调用应付执行监控服务，存在错误时抛出异常
     * @param opName
     * @param dataEntities
     */
    private void invokeApBizService(Object opName, DynamicObject[] dataEntities){
        // Operations of type "donothing" are custom operations, so their key is sent to the
        // service instead of the type, and their errors are reported in a summary form.
        boolean isStandOp = true;
        if ("donothing".equals(opName)) {
           opName = this.operateMeta.get("key");
           isStandOp = false;
       }

        Set<Long> billIds = Arrays.stream(dataEntities).map((entity) -> {
             return entity.getLong("id");
        }).collect(Collectors.toSet());
        // The entity name comes from the first bill, so the array must not be empty; an empty
        // array would throw ArrayIndexOutOfBoundsException here.
        String entityName = dataEntities[0].getDataEntityType().getName();
        // The service returns a map from bill id to error message; bills without an entry, or with
        // an empty message, passed the check.
        Map<Long, String> errorMessageMap = (Map)DispatchServiceHelper.invokeBizService("fi", "ap", "ExecControlService", "getExecControlInfo", new Object[]{entityName, opName, billIds});
        if (errorMessageMap != null && !errorMessageMap.isEmpty()) {
            // 如果不是标准操作，拼接出错单据编号，只提示第一条错误信息
            if(!isStandOp){
                String errorMsg = "";
                // 编号拼接
                StringBuilder billNoBuilder = new StringBuilder();
                // 错误条数（最多提示前10条）
                int index = 0;
                // Walks the bills in their selection order, joining the numbers of failing bills
                // with "、" and keeping only the first failing bill's message. For example, if A001
                // and A003 fail, the message reads 编号A001、A003 followed by A001's message.
                for (int i =0; i < dataEntities.length; i++) {
                    DynamicObject dataEntity = dataEntities[i];
                    String msg = errorMessageMap.get(dataEntity.getLong("id"));
                    if (StringUtils.isNotEmpty(msg)) {
                        // 第一条错误不加分隔符
                        if (index == 0) {
                            errorMsg = msg;
                            billNoBuilder.append(dataEntity.getString("billno"));
                        } else {
                            billNoBuilder.append("、").append(dataEntity.getString("billno"));
                        }
                        index ++;
                        // 只取前10条错误信息
                        if (index == 10) {
                            // The tenth failing bill ends the list with "...", even when no more
                            // bills fail.
                            billNoBuilder.append("...");
                            break;
                        }
                    }
                }
                if(billNoBuilder.length() > 0){
                    throw new KDBizException(String.format(ResManager.loadKDString("【事中监控】编号%1$s：%2$s", "ArApExecControlOpAction_0", "bos-ext-fi"), billNoBuilder, errorMsg));
                }else{
                    // If no selected bill has a non-empty message, the operation goes on without
                    // error, and the per-bill loop below is skipped.
                    return;
                }
            }

            // Standard operations stop at the first failing bill in selection order and report
            // only that bill's number and message.
            for (DynamicObject data : dataEntities) {
                String errorMsg = errorMessageMap.get(data.getLong("id"));
                if (StringUtils.isNotEmpty(errorMsg)) {
                    throw new KDBizException(String.format("%1$s:%2$s", data.getString("billno"), errorMsg));
                }
            }
        }
    }
}
