/*
 * Computes credit-score dashboard figures for each shared service center (SSC) and saves them as
 * som_task_ssc records. If the given date's month is before the current month, query back-fills
 * each month from that month up to the current one. Otherwise it computes the current month, the
 * current day, the average score per organization and the deduction rankings. For each period,
 * query0 counts completed tasks per SSC. countDeductTask then splits the tasks named in credit
 * deduction logs into passed, not-passed and quality-check lists, and tallies deductions by rule
 * group and by rule. Every step writes into one shared saveDyoMap keyed by "sscId&timeDim&period",
 * so a record built by one step is reused by later steps and saved once at the end.
 */
package kd.ssc.task.business.boardv2.query;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.boardv2.helper.DateHelper;
import kd.ssc.task.business.boardv2.pojo.CreditLose;
import kd.ssc.task.business.boardv2.pojo.OrgCreditLose;
import kd.ssc.task.business.boardv2.pojo.RuleData;
import kd.ssc.task.business.boardv2.pojo.RuleGroupData;
import kd.ssc.task.business.boardv2.pojo.UserCreditLose;
import kd.ssc.task.util.AlgUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 核心财务数据看板数据处理
 *
 **/
public class FircmDataProcessor {

    private static final Log log = LogFactory.getLog(FircmDataProcessor.class);

    /**
     * Primary keys of the task_taskbill records whose bound bill number is configured in
     * fircm_creditarg. query sets this field, and countFircmTask reads it, so countFircmTask only
     * works after query has filled it.
     */
    private List<Object> taskBills;

    /**
     * KEY.规则ID，VALUE.分组ID
     */
    private Map<Long, Long> ruleGroupMap;

    /**
     * Only the som_task_ssc records gathered in saveDyoMap are saved here. calOrgAvgCreditScore
     * saves its own table.
     */
    public void query(Date date) {

        // 补算月
        Date start = DateUtil.getFirstDateOfMonth(date);
        // Both start and now are first days of months, so start.before(now) is true exactly when
        // the given month is earlier than the current month. A date in the current month, or in a
        // later month, takes the else branch.
        Date now = DateUtil.getFirstDateOfMonth(new Date());
        // 最多补算两年数据
        int diffYear = now.getYear() - start.getYear();
        // Only the calendar years are compared. When start lies more than one year back, it is
        // moved to 1 January of the previous calendar year.
        if (diffYear > 1) {
            // For example, if start lies three calendar years before now, start becomes 1 January
            // of the year before now. The back-fill then covers that year and the months of the
            // current year that are already finished. A gap of exactly one year leaves start
            // unchanged.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            // Date.getYear() 返回的是减去1900后的年份
            calendar.set(Calendar.YEAR,now.getYear() + 1900 - 1);
            calendar.set(Calendar.MONTH,0);
            calendar.set(Calendar.DAY_OF_MONTH,1);
            start = calendar.getTime();
        }

        // 有效信用数据计量选择参数设置
        DynamicObjectCollection fircmCreditarg = QueryServiceHelper.query("fircm_creditarg", "bizbill.number as nn", null);
        // Collecting into a set drops duplicate bill numbers before they are used in the "in"
        // filter.
        Set<String> billNumbers = fircmCreditarg.stream().map(f -> f.getString("nn")).collect(Collectors.toSet());
        // 参数中的单据表编码和任务单中的单据编码对应
        taskBills = QueryServiceHelper.queryPrimaryKeys("task_taskbill", new QFilter("bindbill.number", "in", billNumbers).toArray(), null, -1);

        // Shared by every query0 and calSubScoreDetail call in this run. The outer key is the
        // entity name, and the inner key is "sscId&timeDim&period".
        Map<String, Map<String, DynamicObject>> saveDyoMap = new HashMap<>(4);
        if (start.before(now)) {
            // 补算多月
            while (start.before(now)) {
                // Each pass covers the half-open month [start, end) with time dimension "2". The
                // loop stops when start reaches now, so the current month itself is never computed
                // in back-fill mode.
                Date end = DateUtil.addMonth(start, 1);
                query0(start, end, "2", saveDyoMap);
                start = end;
            }
        } else {
            // 计算当月
            // 机构维度-平均信用分
            calOrgAvgCreditScore(now);
            // SSC维度月
            query0(now, DateUtil.addMonth(now, 1), "2", saveDyoMap);
            // SSC维度日
            Date[] curDayRange = DateHelper.getCurDayRange();
            // The current day is stored under time dimension "1". Its records have a different key
            // from the month records, so both coexist in saveDyoMap.
            query0(curDayRange[0], curDayRange[1], "1", saveDyoMap);

            // 信用分扣分明细，只在月份维度下统计
            calSubScoreDetail(now, DateUtil.addMonth(now, 1), "2", saveDyoMap);
        }

        Map<String, DynamicObject> dyoMap = saveDyoMap.get("som_task_ssc");
        // Empty when no SSC had completed tasks and no deduction rankings were produced, so
        // nothing is saved.
        if (dyoMap == null || dyoMap.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(dyoMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * @param start 统计开始时间
     * @param end 统计结束时间
     * @param timeDim 时间维度
     * @param saveDyoMap 保存数据
     */
    private void query0(Date start, Date end, String timeDim, Map<String, Map<String, DynamicObject>> saveDyoMap) {
        // 核心财务完成单据量
        Map<Long, Integer> sscFirmCount = countFircmTask(start, end);

        // 信用分核减单据量
        countDeductTask(start, end, sscFirmCount, timeDim, saveDyoMap);
    }

    /**
     * 核心财务单据处理量
     *
     * @param start 统计开始时间
     * @param end 统计结束时间
     * @return KEY.SSCID，VALUE.完成单据量
     */
    private Map<Long, Integer> countFircmTask(Date start, Date end) {
        // completetime is half-open, [start, end), so a task completed exactly at end falls into
        // the next period.
        QFilter[] qFilters = {
                // 任务单据类型
                new QFilter("billtype", "in", taskBills),
                // 完工时间
                new QFilter("completetime", ">=", start), new QFilter("completetime", "<", end)
        };
        Map<Long, Integer> result = new HashMap<>();
        // SSCID, 任务ID
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FircmDataProcessor#countFircmTask", "task_taskhistory", "sscid", qFilters, null)
                .groupBy(new String[]{"sscid"})
                .count("size")
                .finish()) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long sscId = row.getLong("sscid");
                Integer size = row.getInteger("size");
                // SSCs with a null or zero ID, or with no completed tasks, are left out. Later
                // only the SSCs in this map get a record in countDeductTask.
                if (sscId == null || sscId == 0 || size == null || size == 0) continue;
                result.put(sscId, size);
            }
        }
        return result;
    }

    /**
     * 信用分核减单据量
     *
     * @param start 统计开始时间
     * @param end 统计结束时间
     * @param sscFirmCount
     */
    private void countDeductTask(Date start, Date end, Map<Long, Integer> sscFirmCount, String timeDim, Map<String, Map<String, DynamicObject>> saveDyoMap) {
        // 核减的日志
        QFilter[] logFilter = {
                new QFilter("modifydate", ">=", start),
                new QFilter("modifydate", "<", end),
                new QFilter("modifysource", "in", new String[]{"2", "4"}),
                new QFilter("modifytype", "in", new String[]{"2", "4"})
        };

        // Collects the distinct bill IDs named in deduction logs whose source and type are "2" or
        // "4". An ID that is not numeric, or that parses to 0, is skipped. IDs stay strings for
        // the billid "in" filter.
        Set<String> billSet = new HashSet<>(10000);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FircmDataProcessor#countDeductTask", "task_creditmodifylog", "billid", logFilter, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String billId = row.getString("billid");
                if (NumberUtils.toLong(billId, 0) == 0) continue;
                billSet.add(billId);
            }
        }

        // Rebuilt on every call and read by queryPassBreak, queryUnPass and queryQuality. A rule
        // that is missing from this map adds nothing to the group or rule tallies.
        ruleGroupMap = QueryServiceHelper.query("fircm_subscorerule", "id,group", null).stream()
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("group")));

        // Chunks of 5000 bill IDs keep each "in" filter bounded. splitSscTask merges the results
        // of all chunks into the same per-SSC lists.
        List<List<String>> slist = AlgUtil.splitList(new ArrayList<>(billSet), 5000);

        // 1.历史任务ID
        // 2.质检发起任务ID
        // 3.质检任务ID
        Map<Long, List<List<Long>>> sscTaskIdsMap = new HashMap<>(16);
        for (List<String> billIds : slist) {
            splitSscTask(billIds, start, end, sscTaskIdsMap);
        }

        // SSC-规则分组统计
        // [[{ruleId:indexOfValue}, {ruleId:indexOfValue}], {ruleGroup:indexOfValue}]
        Map<Long, List<RuleGroupData>> sscMap = new HashMap<>(16);
        // 信用分扣分核减单据量
        Map<Long, Integer> subScoreCount = new HashMap<>(16);

        // Index 0 of each SSC's lists holds passed history task IDs, index 1 the source task IDs
        // of not-passed tasks, and index 2 the quality task IDs.
        for (Map.Entry<Long, List<List<Long>>> sscTaskIdsEntry : sscTaskIdsMap.entrySet()) {
            Long sscId = sscTaskIdsEntry.getKey();
            // The three query methods share one groups list per SSC, so their rule hits add up
            // into the same RuleGroupData objects.
            List<RuleGroupData> groups = sscMap.computeIfAbsent(sscId, s -> new ArrayList<>());
            int size = 0;

            List<List<Long>> taskIdsList = sscTaskIdsEntry.getValue();
            // Each query method returns its own count of distinct task IDs, and the three counts
            // are summed. For example, 3 passed, 2 not-passed and 1 quality task give a size of 6.
            size += queryPassBreak(groups, AlgUtil.splitList(taskIdsList.get(0), 5000));
            size += queryUnPass(groups, AlgUtil.splitList(taskIdsList.get(1), 5000));
            size += queryQuality(groups, AlgUtil.splitList(taskIdsList.get(2), 5000));

            subScoreCount.put(sscId, size);
        }

        // 填充数据
        Map<String, DynamicObject> somTaskSSCMap = saveDyoMap.computeIfAbsent("som_task_ssc", p -> new HashMap<>(sscFirmCount.size()));
        // Only SSCs with completed tasks get a record. An SSC that has deductions but no
        // completions in this period is not written.
        for (Map.Entry<Long, Integer> sscTotal : sscFirmCount.entrySet()) {
            Long sscId = sscTotal.getKey();
            Integer total = sscTotal.getValue();
            List<RuleGroupData> ruleGroupDataList = sscMap.get(sscId);
            // rule列表，排序，取前五
            List<RuleData> creditLoseRankList = new ArrayList<>(10);

            double subScoreRatio;
            // With no rule groups, the record still gets an empty group list, an empty rank list
            // and a ratio of 0.
            if (total == 0 || ruleGroupDataList == null) {
                ruleGroupDataList = new ArrayList<>();
                subScoreRatio = 0;
            } else {
                for (RuleGroupData r : ruleGroupDataList) {
                    creditLoseRankList.addAll(r.getRuleDataList());
                }
                // 降序
                creditLoseRankList.sort((v1, v2) -> Integer.compare(v2.getCount(), v1.getCount()));
                // 截取前5个
                if (creditLoseRankList.size() > 5) {
                    creditLoseRankList = creditLoseRankList.subList(0, 5);
                }

                double[] groupCounts = ruleGroupDataList.stream().mapToDouble(RuleGroupData::getCount).toArray();

                // Each ratio is written to the group at the same index, so the groupCounts order
                // must match ruleGroupDataList.
                double[] groupRatios = AlgUtil.maxRemainder(groupCounts, 2);
                for (int i = 0; i < groupRatios.length; i++) {
                    RuleGroupData ruleGroupData = ruleGroupDataList.get(i);
                    ruleGroupData.setRatio(groupRatios[i]);
                }

                // Percentage of completed tasks that had a deduction, rounded half-up to 2
                // decimals. For example, 7 deductions out of 30 tasks gives 700 / 30 = 23.333,
                // stored as 23.33.
                subScoreRatio = new BigDecimal(subScoreCount.getOrDefault(sscId, 0)).multiply(new BigDecimal(100))
                        .divide(new BigDecimal(total), 2, RoundingMode.HALF_UP)
                        .doubleValue();
            }

            // 保存
            if ("2".equals(timeDim)) {
                // getSscCurDyo takes a list of months here, and only the first returned record,
                // for this month, is used.
                List<String> dates = new ArrayList<>();
                String formatStart = DateUtil.format(start, "yyyy-MM");
                dates.add(formatStart);
                // The "sscId&2&yyyy-MM" key matches the one sortDesc builds for the current month,
                // so the ranking columns land on this same record.
                DynamicObject dyo = somTaskSSCMap.computeIfAbsent(
                        sscId + "&" + timeDim + "&" + formatStart,
                        p -> DataHelper.getSscCurDyo(sscId, dates, "2").get(0));
                // complete and ssctaskauditcnt both take the completed-task count.
                dyo.set("complete", total);
                dyo.set("ssctaskauditcnt", total);
                dyo.set("creditlosecnt", subScoreCount.getOrDefault(sscId, 0));
                dyo.set("subscoreratio", subScoreRatio);
                dyo.set("ruleratiojson_tag", SerializationUtils.toJsonString(ruleGroupDataList));
                dyo.set("creditloserankjson", JSON.toJSONString(creditLoseRankList));
            } else if ("1".equals(timeDim)) {
                // 日周期
                String formatStart = DateUtil.format(start, "yyyy-MM-dd");
                // Day records are keyed by the full date and get counts and the ratio only, never
                // the rule JSON columns.
                DynamicObject sscCurDyo = somTaskSSCMap.computeIfAbsent(
                        sscId + "&" + timeDim + "&" + formatStart,
                        p -> DataHelper.getSscCurDyo(sscId, timeDim));
                sscCurDyo.set("complete", total);
                sscCurDyo.set("ssctaskauditcnt", total);
                sscCurDyo.set("creditlosecnt", subScoreCount.getOrDefault(sscId, 0));
                sscCurDyo.set("subscoreratio", subScoreRatio);
            }
        }
    }

    /**
     * 通过信用档位核减
     *
     * @param groups
     * @param idsList
     *
     * @return 核减信用分的历史任务单量
     */
    private int queryPassBreak(List<RuleGroupData> groups, List<List<Long>> idsList) {
        // An SSC with no passed tasks adds nothing and counts 0.
        if (idsList.isEmpty()) {
            return 0;
        }
        Set<Long> existIds = new HashSet<>(64);
        for (List<Long> ids : idsList) {
            // 通过信用档位核减
            QFilter[] qFilters = {
                    new QFilter("histaskid", "in", ids),
            };
            // Rule records are matched by history task ID. The aliased rule ID "r" is then looked
            // up in ruleGroupMap.
            DynamicObjectCollection collection = QueryServiceHelper.query("task_crebreakrulerecord", "histaskid,subscorerule r", qFilters);
            for (DynamicObject dyo : collection) {
                // 规则ID
                long r = dyo.getLong("r");
                Long groupId = ruleGroupMap.get(r);
                if (groupId != null) {
                    addData(r, groupId, groups);
                }

                // Each rule record whose rule has a group adds to the group and rule counts, but
                // the task is counted once however many rules it broke.
                existIds.add(dyo.getLong("histaskid"));
            }
        }
        // Distinct history task IDs that have at least one rule record, across all chunks.
        return existIds.size();
    }

    /**
     * 未通过信用分档位核减，在task_withdrawal_unpass 扣一次
     *
     * @param groups
     * @param idsList
     *
     * @return
     */
    private int queryUnPass(List<RuleGroupData> groups, List<List<Long>> idsList) {
        // An SSC with no not-passed tasks adds nothing and counts 0.
        if (idsList.isEmpty()) {
            return 0;
        }
        Set<Long> existIds = new HashSet<>(64);
        for (List<Long> ids : idsList) {
            // 1.撤销申请未通过——信用档位核减
            QFilter[] qFilters = {
                    new QFilter("taskid", "in", ids),
            };
            // These IDs are the source task IDs that splitSscTask took from not-passed history
            // records. The rule is reached through the withdrawal's subscorerule.
            DynamicObjectCollection collection = QueryServiceHelper.query("task_withdrawal_unpass", "taskid,withdrawal.subscorerule r", qFilters);
            for (DynamicObject dyo : collection) {
                // 规则ID
                long r = dyo.getLong("r");
                Long groupId = ruleGroupMap.get(r);
                if (groupId != null) {
                    addData(r, groupId, groups);
                }

                // A task with several withdrawal records is still counted once.
                existIds.add(dyo.getLong("taskid"));
            }
        }
        // Distinct source task IDs found in task_withdrawal_unpass.
        return existIds.size();
    }

    /**
     * 质检扣分——质检抽样
     *
     * @param groups
     * @param idsList
     *
     * @return
     */
    private int queryQuality(List<RuleGroupData> groups, List<List<Long>> idsList) {
        // An SSC with no quality tasks adds nothing and counts 0.
        if (idsList.isEmpty()) {
            return 0;
        }
        Set<Long> existIds = new HashSet<>(64);
        for (List<Long> ids : idsList) {
            // 1.质检扣分
            // 任务ID,质检考核点ID
            QFilter[] qFilters = {
                    new QFilter("qualitycheck", "in", ids),
                    // 多个问题点，算多个
                    new QFilter("reviewmethod", "=", "1"),
            };
            // Only checking points that carry a rule take part in the join.
            QFilter[] pointFilters = {
                    new QFilter("subscorerule", "is not null", null),
            };

            // Message records are joined to checking points on point = id. Each joined row is one
            // problem point and can add a rule hit, so one quality task may add several hits.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("FircmDataProcessor.queryQuality", "task_qualitymessagerecord", "id,point,qualitycheck", qFilters, null)
                    // 考核点ID
                    .join(QueryServiceHelper.queryDataSet("FircmDataProcessor.queryQuality", "task_checkingpoint", "id,subscorerule r", pointFilters, null))
                    .on("point", "id")
                    // select ID是选的队列
                    .select(new String[]{"id", "qualitycheck"}, new String[]{"r"})
                    .finish()) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();

                    // A checking point without a rule gives r = 0. It, like a rule with no group,
                    // adds nothing to groups, but the quality task is still counted.
                    long r = row.getLong("r");
                    Long groupId = ruleGroupMap.get(r);
                    if (r != 0 && groupId != null) {
                        addData(r, groupId, groups);
                    }

                    // The task is counted by its qualitycheck ID, so several problem points still
                    // count as one task.
                    existIds.add(row.getLong("qualitycheck"));
                }
            }
        }
        // Distinct quality task IDs with at least one joined row.
        return existIds.size();
    }

    /**
     * 分表处理逻辑
     *  1.质检任务
     *  2.质检发起任务
     *  3.历史任务
     * @param billIds
     * @param start
     * @param end
     * @param sscTaskIdsMap
     */
    private void splitSscTask(List<String> billIds, Date start, Date end, Map<Long, List<List<Long>>> sscTaskIdsMap) {
        // 历史任务ID
        QFilter[] historyFilter = {
                new QFilter("billid", "in", billIds),
                new QFilter("completetime", ">=", start),
                new QFilter("completetime", "<", end)
        };
        // History records of the given bills that were completed in [start, end).
        DynamicObjectCollection collection = QueryServiceHelper.query("task_taskhistory",
                "id,sscid,sourcetaskid,qualitysamplelibrary,state", historyFilter);

        for (DynamicObject col : collection) {
            long sscId = col.getLong("sscid");
            // 质检任务
            boolean q = col.getLong("qualitysamplelibrary") != 0;
            // 质检任务 or 历史任务
            long id = col.getLong("id");
            // 发起任务ID or 历史任务ID
            long sid = col.getLong("sourcetaskid");
            String state = col.getString("state");

            // The SSC entry and its three lists are created before the record is classified. An
            // SSC whose records fit no list still gets an entry and a count of 0.
            List<List<Long>> taskIdsList = sscTaskIdsMap.computeIfAbsent(sscId, d -> {
                List<List<Long>> t = new ArrayList<>();
                t.add(new ArrayList<>());
                t.add(new ArrayList<>());
                t.add(new ArrayList<>());
                return t;
            });

            // The quality check is tested first, so a quality task is never treated as passed or
            // not-passed. Records in any other state are dropped.
            if (q) {
                // 2.质检任务
                taskIdsList.get(2).add(id);
            } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
                // 1.历史任务——审核不通过
                taskIdsList.get(1).add(sid);
            } else if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) {
                // 0.历史任务——审核通过
                taskIdsList.get(0).add(id);
            }
        }

    }

    /**
     * @param ruleId
     * @param groupId
     * @param groups  [[{ruleId:indexOfValue},{ruleId:indexOfValue}], {ruleGroup:indexOfValue}]
     */
    private void addData(long ruleId, long groupId, List<RuleGroupData> groups) {
        // Rule ID 0 stands for no rule and is never tallied.
        if (ruleId == 0) {
            return;
        }
        // Groups are found by a linear search on group ID. A missing group is appended, so groups
        // keep the order in which each was first hit.
        Optional<RuleGroupData> groupOptional = groups.stream().filter(g -> g.getGroupId() == groupId).findAny();
        RuleGroupData ruleGroupData;
        if (!groupOptional.isPresent()) {
            // 添加规则分组
            ruleGroupData = new RuleGroupData();
            groups.add(ruleGroupData);
        } else {
            ruleGroupData = groupOptional.get();
        }
        // Set on both paths. A new group would otherwise be left without its ID.
        ruleGroupData.setGroupId(groupId);
        // Each call invokes add() once on the group and once on the rule, so both tallies move
        // together.
        ruleGroupData.add();

        List<RuleData> rules = ruleGroupData.getRuleDataList();
        // Rules are found by ID inside their group. A new rule starts at 0 before add() is called.
        Optional<RuleData> ruleOptional = rules.stream().filter(r -> r.getRuleId() == ruleId).findAny();
        RuleData rule;
        if (!ruleOptional.isPresent()) {
            rule = new RuleData(ruleId, 0);
            rules.add(rule);
        } else {
            rule = ruleOptional.get();
        }
        rule.add();
    }

    /**
     * 计算机构平均信用分
     */
    private void calOrgAvgCreditScore(Date now) {
        String algoKey = this.getClass() + ".query().calOrgAvgCreditScore()";
        // 筛选条件
        String selFields = "company,creditvalue";
        // Credit files with status 'D' and files with no company are left out of the averages.
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        QFilter companyFilter = new QFilter("company.id", ">", 0L);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "task_creditfiles", selFields, new QFilter[] {statusFilter, companyFilter}, null);
             DataSet groupedSet = dataSet.groupBy(new String[] {"company"}).avg("creditvalue", "avgscore").finish()) {
            List<DynamicObject> dynObjs = new ArrayList<>(10);
            for (Row row : groupedSet) {
                DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("ssc_creditboardavgscore");
                dynObj.set("company", row.getLong("company"));
                dynObj.set("avgscore", row.getBigDecimal("avgscore"));
                dynObjs.add(dynObj);
            }
            //先全删再全插
            DeleteServiceHelper.delete("ssc_creditboardavgscore", null);
            SaveServiceHelper.save(dynObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 计算信用分扣分明细，主要是扣分用户Top10；扣分单据类型Top10；扣分隶属组织Top10。
     * 
     * @param start 统计开始时间
     * @param end 统计结束时间
     * @param timeDim 时间维度，"1" 日，"2" 月
     * @param saveDyoMap 保存数据
     */
    private void calSubScoreDetail(Date start, Date end, String timeDim, Map<String, Map<String, DynamicObject>> saveDyoMap) {

        String algoKey = this.getClass() + ".query().calSubScoreDetail()";
        // 筛选条件
        String selFields = "raiser,company,modifysource source,changedscore,modifydate,taskid";
        // Unlike countDeductTask, modify source "3" is included here, and only logs that name a
        // task are kept.
        QFilter[] filters = {
            QFilter.of("modifydate >= ? and modifydate < ?", start, end),
            new QFilter("modifytype", "in", Arrays.asList('2', '4')),
            new QFilter("modifysource", "in", Arrays.asList('2', '3', '4')),
            new QFilter("taskid", ">", 0)
        };

        // 查询历史任务字段
        String selhisTaskFields = "id,sscid,billtype.bindbill.number billentity,billtype.externalerp bizsys,billid";

        // Distinct task IDs are read first, to bound the history query below. With none, no
        // ranking columns are written.
        Set<Long> taskIds = getTaskIdsByCreditModifyLog(filters);
        if (taskIds.isEmpty()) {
            log.info("calSubScoreDetail().taskIds is empty");
            return;
        }

        QFilter taskIdFil = new QFilter("id", "in", taskIds);

        // score is changedscore with its sign flipped, so a change of -2 becomes a deduction of 2.
        // The inner join keeps only logs whose task is in task_taskhistory.
        try (DataSet ds0 = QueryServiceHelper.queryDataSet(algoKey + "_0", "task_creditmodifylog", selFields, filters, null);
            DataSet ds1 = ds0.select(new String[] {"raiser", "company", "source", "-changedscore score", "modifydate", "taskid"});
            DataSet ds2 = QueryServiceHelper.queryDataSet(algoKey + "_1", "task_taskhistory", selhisTaskFields,
                new QFilter[] {taskIdFil}, null);
            DataSet dsj = ds1.join(ds2, JoinType.INNER).on("taskid", "id")
                .select(new String[] {"modifydate", "raiser", "company", "source", "score", "taskid"},
                    new String[] {"sscid", "billentity", "bizsys", "billid"})
                .finish().orderBy(new String[] {"sscid", "modifydate desc"})) {

            Map<String, DynamicObject> somTaskSSCMap = saveDyoMap.computeIfAbsent("som_task_ssc", p -> new HashMap<>(16));
            // 1. 扣分用户Top10
            Map<Long, Map<Object, CreditLose>> creditMap = new HashMap<>(16);
            Map<Long, Map<Object, CreditLose>> billTypeCreditMap = new HashMap<>(16);
            Map<Long, Map<Object, CreditLose>> orgComCreditMap = new HashMap<>(16);
            // 2. 扣分单据类型Top10
            Map<String, Object> sourceDataMap = new HashMap<>(16);

            // Each row adds to three per-SSC tallies: per user, per bill type and per company.
            for (Row row : dsj) {
                Long sscId = row.getLong("sscid");
                Long userId = row.getLong("raiser");
                Long companyId = row.getLong("company");
                BigDecimal subScore = row.getBigDecimal("score");

                // 1-1. 个人扣分
                Map<Object, CreditLose> userCreditMap = creditMap.computeIfAbsent(sscId, p -> new HashMap<>(16));
                // The company is taken from the first row seen for a user and is not updated by
                // later rows.
                CreditLose userCreditLose = userCreditMap.computeIfAbsent(userId, p -> new UserCreditLose(userId, BigDecimal.ZERO, companyId));
                userCreditLose.add(subScore);

                // 2-1. 单据类型（任务）扣分
                Set<String> billEntitySet = (Set<String>)sourceDataMap.computeIfAbsent("billEntity", p -> new HashSet<>(10));
                billEntitySet.add(row.getString("billentity"));
                Map<String, Collection<Object>> billInfoMap =
                    (Map<String, Collection<Object>>)sourceDataMap.computeIfAbsent("billInfo", p -> new HashMap<>(16));
                String key = sscId + "#" + row.get("billentity");
                // If billid cannot be read as a Long, the raw value is stored instead.
                try {
                    billInfoMap.computeIfAbsent(key, p -> new HashSet<>(10)).add(row.getLong("billid"));
                } catch (Exception ignored) {
                    billInfoMap.computeIfAbsent(key, p -> new HashSet<>(10)).add(row.get("billid"));
                }

                // 3-1. 隶属组织扣分
                Map<Object, CreditLose> orgCreditMap = orgComCreditMap.computeIfAbsent(sscId, p -> new HashMap<>(16));
                CreditLose orgCreditLose = orgCreditMap.computeIfAbsent(companyId, p -> new OrgCreditLose(companyId, BigDecimal.ZERO));
                orgCreditLose.add(subScore);
            }

            // billTypeCreditMap starts empty and is filled only by this call, from the entries in
            // sourceDataMap.
            CreditExpenseItemStatistics.statistics(sourceDataMap, billTypeCreditMap);

            // The month text matches the key countDeductTask uses for time dimension "2".
            String formatStart = DateUtil.format(start, "yyyy-MM");
            // 扣分用户Top10降序排序
            sortDesc(creditMap, timeDim, somTaskSSCMap, "usercreditloserankjson", formatStart, 10);
            // 单据类型Top10降序排序
            sortDesc(billTypeCreditMap, timeDim, somTaskSSCMap, "billcreditloserankjson", formatStart, 10);
            // 隶属组织Top10降序排序
            sortDesc(orgComCreditMap, timeDim, somTaskSSCMap, "orgcreditloserankjson", formatStart, 10);
        }

    }

    private void sortDesc(Map<Long, Map<Object, CreditLose>> creditMap, String timeDim,
        Map<String, DynamicObject> somTaskSSCMap, String column, String formatStart, int top) {
        // Each SSC's entries are sorted by total deduction, largest first, cut to top and written
        // as JSON into the given column.
        for (Map.Entry<Long, Map<Object, CreditLose>> entry : creditMap.entrySet()) {
            Long sscId = entry.getKey();

            List<CreditLose> creditLoses = new ArrayList<>(entry.getValue().values());
            // 降序
            creditLoses.sort((v1, v2) -> v2.getTotalSubScore().compareTo(v1.getTotalSubScore()));
            // 截取前top
            if (creditLoses.size() > top) {
                creditLoses = creditLoses.subList(0, top);
            }

            DynamicObject sscCurDyo =
                somTaskSSCMap.computeIfAbsent(sscId + "&" + timeDim + "&" + formatStart, p -> DataHelper.getSscCurDyo(sscId, timeDim));
            sscCurDyo.set(column, JSON.toJSONString(creditLoses));
        }
    }

    /**
     * Uses the same filters as the detail query, so it returns exactly the task IDs that the
     * joined history query needs.
     */
    private Set<Long> getTaskIdsByCreditModifyLog(QFilter[] filters) {
        Set<Long> taskIds = new HashSet<>(32);
        String algoKey = this.getClass() + ".getTaskIdsByCreditModifyLog()";
        try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey, "task_creditmodifylog", "taskid", filters, null)) {
            for (Row row : dSet) {
                taskIds.add(row.getLong("taskid"));
            }
        }
        return taskIds;
    }

}
