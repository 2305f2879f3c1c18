/*
 * Lists the named task types for the unified thread pool. Each constant fixes its pool name,
 * priority level, task queue capacity, maximum thread count and an ExtThreadStrategy. build turns
 * a constant into the platform's kd.bos.unifiedthreadpool.tasktype.TaskType, converting the stored
 * int level back through Priority.getByLevel. The limits are read through package-private
 * accessors, so only code in this package sees them, while getName is public.
 */
package kd.bos.ext.fi.thread;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

public enum TaskType {
	/**
	 * Arguments run in the order name, priority, queue capacity, thread ceiling, strategy; here
	 * that means up to 100000 queued tasks served by at most 3 threads.
	 */
	FA_DEPRE_SPLIT(                                            "fi.fa.depreSplit", TaskPriority.second, 100000, 3, ExtThreadStrategy.BLOCKED),
	FA_DAILY_DEPRE(                                            "fi.fa.dailyDepre", TaskPriority.second, 100000, 3, ExtThreadStrategy.BLOCKED),
	FA_QUERY_UPGRADE(                                       "fi.fa.queryUpgrade", TaskPriority.second, 100000, 3, ExtThreadStrategy.BLOCKED),
	FA_DEPRE_EDIT(                                              "fi.fa.depreEdit", TaskPriority.second, 100000, 3, ExtThreadStrategy.BLOCKED),
	FEA_EXPORT_TASK(                                         "fi.fea.exportTask", TaskPriority.second, 100000, 10, ExtThreadStrategy.BLOCKED),
	FEA_EXPORT_TASK_DETAIL(                            "fi.fea.exportTaskDetail", TaskPriority.second, 100000, 10, ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_BATCH_ADDING_ASSIST_ASYNC_TASK("fi.bd.batchAddingAssistBTN", TaskPriority.second, 500, 2, ExtThreadStrategy.BLOCKED),
	/**
	 * Four-argument constants go through the delegating constructor and so get
	 * ExtThreadStrategy.BLOCKED, the same as an explicit BLOCKED.
	 */
	FIBD_ACCOUNT_ASSIGN_ASYNC_TASK(                     "fi.bd.account.assignBTN", TaskPriority.second, 500, 2),
	FIBD_ACCOUNT_UNASSIGN_ASYNC_TASK(                 "fi.bd.account.unassignBTN", TaskPriority.second, 500, 2),
	FIBD_ACCOUNT_REVERT_VERSION_REPLACE_ASYNC("fi.bd.account.revertVersionAsync", TaskPriority.third, 500, 2, ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_SAVE_VERSION_REPLACE_ASYNC(   "fi.bd.account.saveVersionAsync", TaskPriority.third, 500, 2, ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_ASSIST_VERSION_CONTROL_CHECK_ASYNC("fi.bd.accountCheckByTableBTN", TaskPriority.fifth, 500, 2),
	FIBD_ACCOUNT_ADDING_ASSIST_TASK(                        "fi.bd.accountAddingAssistTask", TaskPriority.third, 10000, 3, ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_ASYNC_REPAIR_ALL_TASK(                     "fi.bd.account.repairAll", TaskPriority.fifth, 500, 1),
	FIBD_ACCOUNT_ASYNC_CLEAN_CACHE_TASK(                    "fi.bd.account.cleanCache", TaskPriority.fifth, 500, 1),

	FIBD_ACCOUNT_ASST_CHECK_SUBSCRIBE_TASK(                 "fi.bd.asstCheckSubscribeTask", TaskPriority.fifth, 10000, 2),

	/**
	 * These assign and unassign types allow 10000 queued tasks and 4 threads, against 500 and 2
	 * for the BTN variants above.
	 */
	FIBD_ACCOUNT_ASSIGN_TASK(                     "fi.bd.account.assignTask", TaskPriority.second, 10000, 4, ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_UNASSIGN_TASK(                 "fi.bd.account.unassignTask", TaskPriority.second, 10000, 4, ExtThreadStrategy.BLOCKED),
	FIBD_ACCT_TABLE_VERSION_ENABLE_TASK(  "fi.bd.account.accountTableVersionEnableTask", TaskPriority.second, 10000, 2, ExtThreadStrategy.BLOCKED),
	FIBD_CHECK_ITEM_EXECUTOR_TASK(                       "fi.bd.checkItemExecutorTask", TaskPriority.second, 10000, 3, ExtThreadStrategy.BLOCKED),
	AI_BUILD_VOUCHER(                                                  "fi.ai.buildVoucher", TaskPriority.first,  10000, 8, ExtThreadStrategy.BLOCKED),
	FAH_MASTER_DATA_VALIDATE(                                  "fi.ai.fah.masterDataValidate", TaskPriority.second,  1000, 8, ExtThreadStrategy.BLOCKED),
	/**
	 * The smallest queue in the list: 50 tasks for 2 threads.
	 */
	GL_ACCOUNT_CURRENT_END_INIT(                              "fi.gl.endInitCurrent", TaskPriority.second,   50, 2, ExtThreadStrategy.BLOCKED),
	GL_ACCOUNT_CURRENT_END_INIT_DETAIL(                       "fi.gl.endInitCurrentDetail", TaskPriority.second,  500, 4, ExtThreadStrategy.BLOCKED),

	ICT_SYNDATA_PUCLLDATA(                                        "fi.ict.syndata.pulldate", TaskPriority.second,  100, 3, ExtThreadStrategy.BLOCKED),

	FATVS_BENEFIT_ESTI_RECAL(                                       "fi.fatvs.recalculate", TaskPriority.second,  500, 2),
	FATVS_REQUEST_IFLYTEK(                                      "fi.fatvs.requestIFlyTek", TaskPriority.third,   5000, 2),
	FATVS_IFLYTEK_CALLBACK_SAVE(                             "fi.fatvs.saveIFlyTekCallback", TaskPriority.second,  5000, 2),
	FATVS_UPDATE_SKILL_WARN(                                    "fi.fatvs.updateSkillWarn", TaskPriority.second,  500, 2),

	SSC_SYNC_OTHER_GROUP(													"ssc.task.syncOtherGroup", TaskPriority.second,  500, 2),
	
	FBD_SHOR_TIME_TASK(  "tmc.fbd.ShortTimeTask", TaskPriority.second,  500, 4),
	FBD_LONG_TIME_TASK(  "tmc.fbd.LongTimeTask", TaskPriority.second,  500, 4), 
	FBD_ADD_SUBSCRIBE_LOG(  "tmc.fbd.AddSubscribeLog", TaskPriority.third,  200, 2),
	FBD_COPY_DATA_TO_HISTORY(  "tmc.fbd.CopyDataToHistory", TaskPriority.third,  200, 2),
	FCS_ARCHIVE_SERVICE(  "tmc.fcs.ArchiveService", TaskPriority.second,  1000, 5, ExtThreadStrategy.BLOCKED),
	FBP_SAVE_FOR_THREAD(  "tmc.fbp.SaveForThread", TaskPriority.first,  1000, 3, ExtThreadStrategy.BLOCKED),
	FBP_EBSERVICE_BATCH_EXECUTOR(  "tmc.fbp.EBServiceBatchExecutor", TaskPriority.first,  200, 3, ExtThreadStrategy.BLOCKED),
	CAS_SPLIT_TASK("fi.cas.SplitTask", TaskPriority.second,  1000, 5),
	FAF_WORK_TASK( "macc.faf.workTask",  TaskPriority.third, 100000, 8, ExtThreadStrategy.BLOCKED),
	FAF_HELPER_TASK( "macc.faf.helperTask",  TaskPriority.third,  200, 8, ExtThreadStrategy.BLOCKED),
	
	PA_WORK_TASK( "macc.pa.workTask",  TaskPriority.third,  1000, 8, ExtThreadStrategy.BLOCKED),
	PA_HELPER_TASK( "macc.pa.helperTask",  TaskPriority.third,  200, 8, ExtThreadStrategy.BLOCKED),

	FSA_WORK_TASK( "data.fsa.workTask",  		TaskPriority.third, 100000, 8, ExtThreadStrategy.BLOCKED),
	FSA_HELPER_TASK( "data.fsa.helperTask",  	TaskPriority.third,  200, 8, ExtThreadStrategy.BLOCKED),

	IDI_AI_TASK( "data.idi.aiTask",  	TaskPriority.second, 200, 8, ExtThreadStrategy.BLOCKED),
	IDI_COURIER_TASK( "data.idi.courierTask",  	TaskPriority.second, 200, 8, ExtThreadStrategy.BLOCKED),
	IDI_DECISION_TASK( "data.idi.decisionTask",  	TaskPriority.second, 200, 8, ExtThreadStrategy.BLOCKED),

	/**
	 * The ER pools have the highest thread ceilings here, 150 each except the report query pool's
	 * 50.
	 */
	ER_WORK_TASK("fi.er.work", TaskPriority.first, 10000, 150, ExtThreadStrategy.BLOCKED), // 报销云任务线程池
	ER_INVOICE_TASK("fi.er.invoicetask", TaskPriority.first, 10000, 150, ExtThreadStrategy.BLOCKED), // 发票任务线程池
	ER_TRIP_TASK("fi.er.triptask", TaskPriority.second, 10000, 150, ExtThreadStrategy.BLOCKED), // 差旅任务线程池
	ER_REPORT_QUERY("fi.er.reportQuery", TaskPriority.third, 1000, 50, ExtThreadStrategy.BLOCKED), // 报表查询线程池
	/**
	 * The only constant with DEFAULT; every other type ends up BLOCKED, either explicitly or by
	 * the four-argument constructor.
	 */
	ER_LOG_TASK("fi.er.logtask", TaskPriority.fifth, 10000, 150, ExtThreadStrategy.DEFAULT), // 日志任务线程池，DEFAULT模式
	/**
	 * The lone semicolon ends the constant list so that fields and constructors can follow.
	 */
	;

	private final String name;
	/**
	 * Stored as the int level returned by TaskPriority.getPriority rather than as the TaskPriority
	 * itself; build maps it back to a Priority.
	 */
	private final int priority;
	/**
	 * Queue capacity and thread ceiling go unchecked into the pool descriptor in build; nothing
	 * here checks that they are positive.
	 */
	private final int taskQueueMaxSize;
	private final int maxThreadNum;
	/**
	 * Not passed into build; callers in this package read it through getExtStrategy.
	 */
	private final ExtThreadStrategy extStrategy;

    /**
     * Keeps the four-argument constants on the BLOCKED strategy.
     */
    private TaskType(String name, TaskPriority priority, int taskQueueMaxSize, int maxThreadNum) {
        this(name, priority, taskQueueMaxSize, maxThreadNum, ExtThreadStrategy.BLOCKED);
    }

    private TaskType(String name, TaskPriority priority, int taskQueueMaxSize, int maxThreadNum, ExtThreadStrategy extStrategy) {
        this.name = name;
        this.priority = priority.getPriority();
        this.taskQueueMaxSize = taskQueueMaxSize;
        this.maxThreadNum = maxThreadNum;
        this.extStrategy=extStrategy;
    }

    public String getName() {
        return name;
    }

    /**
     * Package-private, like the other limit accessors, so only this package reads the pool limits.
     */
    int getPriority() {
        return priority;
    }

    int getTaskQueueMaxSize() {
        return taskQueueMaxSize;
    }

    int getMaxThreadNum() {
        return maxThreadNum;
    }

    ExtThreadStrategy getExtStrategy() {
		return extStrategy;
	}

	/**
	 * Builds a new platform descriptor on each call, with the limit model fixed to
	 * ThreadLimitedModel.NUMBER for every type. The arguments go in as name, priority, thread
	 * ceiling, then queue capacity, which differs from the order of this enum's own constructor.
	 */
	kd.bos.unifiedthreadpool.tasktype.TaskType build() {
        return new kd.bos.unifiedthreadpool.tasktype.TaskType(
            getName(),
            Priority.getByLevel(getPriority()),
            ThreadLimitedModel.NUMBER,
            getMaxThreadNum(),
            getTaskQueueMaxSize()
        );
    }
}
