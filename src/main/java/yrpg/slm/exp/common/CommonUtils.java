/*
 * Provides static helpers for the expense code: period lookups on bd_period, reading picked IDs
 * from a report filter, building field lists from entity metadata, batching and saving data
 * packages, and checking sch_job for a matching queued or running job. Every period method goes
 * through getPeriods, which loads all non-adjustment periods of one period type and sorts them by
 * year, then period number. Neighbours in that list are therefore calendar neighbours, even across
 * a year boundary. getPeriods loads with the list built by getAllFields4Load from getAllFieldSet,
 * and each period call reloads from the service because the class keeps no state.
 */
package yrpg.slm.exp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 公共工具类：期间查找、报表过滤取值、实体字段列表、分批与保存、调度任务查重
 */
public class CommonUtils {

	/** 分批大小 */
	private static final int BATCH_SIZE = 1000;

	/**
	 * Private constructor, since the class is used only through its static members.
	 */
	private CommonUtils() {
	}

	// ------------------------------------------------------------------ 期间

	/**
	 * 根据日期和期间类型ID，获取日期所在的期间（按天比较，不含调整期），没有则返回null
	 *
	 * @param date         日期，可带时分秒
	 * @param unknown      调用方均传null，未使用
	 * @param periodTypeId 期间类型ID
	 */
	public static DynamicObject getPeriodByDate(Date date, Object unknown, long periodTypeId) {
		// Cutting both the input and each period's bounds to midnight makes the test cover whole
		// days: a time late on a period's last day still matches, even when enddate was stored at
		// midnight of that day.
		Date day = DateUtils.getDayStartTime(date);
		// Periods are scanned in year and number order, so if two periods overlap the earlier one
		// is returned.
		for (DynamicObject period : getPeriods(periodTypeId)) {
			Date begin = DateUtils.getDayStartTime(period.getDate("begindate"));
			Date end = DateUtils.getDayStartTime(period.getDate("enddate"));
			// A period missing either bound is skipped rather than matched.
			if (begin != null && end != null && !day.before(begin) && !day.after(end)) {
				return period;
			}
		}
		return null;
	}

	/**
	 * 根据年份和期间号获取上年同一期间（periodyear = year - 1，期间号相同），没有则返回null
	 */
	public static DynamicObject getLastYearPeriodByDate(int periodNumber, int year, Object unknown, long periodTypeId) {
		for (DynamicObject period : getPeriods(periodTypeId)) {
			// Only year and number are compared within the given type: for periodNumber 3 and year
			// Y, the period with periodyear Y-1 and number 3 is returned.
			if (period.getInt("periodyear") == year - 1 && period.getInt("periodnumber") == periodNumber) {
				return period;
			}
		}
		return null;
	}

	/**
	 * 获取同一期间类型下的上一期间（可跨年），没有则返回null
	 */
	public static DynamicObject getPreviousPeriod(Object periodId) {
		List<DynamicObject> periods = getSiblingPeriods(periodId);
		int index = indexOf(periods, periodId);
		// index is -1 when the id is not in the sorted list (an adjustment period, for one, is
		// dropped by getPeriods) and 0 for the very first period; both give null.
		return index > 0 ? periods.get(index - 1) : null;
	}

	/**
	 * 获取同一期间类型下的下一期间（可跨年），没有则返回null
	 */
	public static DynamicObject getNextPeriod(Object periodId) {
		List<DynamicObject> periods = getSiblingPeriods(periodId);
		int index = indexOf(periods, periodId);
		// The bound check gives null for the last period of the type and for an id that is not
		// found (index -1).
		return index >= 0 && index < periods.size() - 1 ? periods.get(index + 1) : null;
	}

	/**
	 * 当年在该期间之前的所有期间ID（不含该期间本身，按期间号升序）
	 */
	public static ArrayList<Long> getLastAllMonthPeriod(Long periodId) {
		// The current period supplies both the period type for the sibling list and the year and
		// number to compare against. For number 4, the ids of numbers 1, 2 and 3 come back in that
		// order, because getPeriods has already sorted them.
		DynamicObject current = loadPeriod(periodId);
		ArrayList<Long> ids = new ArrayList<>();
		for (DynamicObject period : getPeriods(current.getLong("periodtype_id"))) {
			if (period.getInt("periodyear") == current.getInt("periodyear")
					&& period.getInt("periodnumber") < current.getInt("periodnumber")) {
				ids.add(period.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * 上年从第1期到同期之前的所有期间ID（不含上年同期本身，按期间号升序）
	 */
	public static ArrayList<Long> getLastYearAllMonthPeriod(Long periodId) {
		DynamicObject current = loadPeriod(periodId);
		ArrayList<Long> ids = new ArrayList<>();
		for (DynamicObject period : getPeriods(current.getLong("periodtype_id"))) {
			// Same filter shifted back one year: for number 4 of year Y, the ids of numbers 1 to 3
			// of year Y-1 come back; for number 1 the list is empty.
			if (period.getInt("periodyear") == current.getInt("periodyear") - 1
					&& period.getInt("periodnumber") < current.getInt("periodnumber")) {
				ids.add(period.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * 往前取三期：该期间之前连续的三个期间ID（不含本期，可跨年，由近到远；不足三期时有几期取几期）
	 */
	public static ArrayList<Long> getThreePeriod(Object periodId) {
		List<DynamicObject> periods = getSiblingPeriods(periodId);
		int index = indexOf(periods, periodId);
		ArrayList<Long> ids = new ArrayList<>();
		// Walks back from index-1 to at most index-3 and stops at 0. Index 5 gives indexes 4, 3
		// and 2; index 1 gives only 0; index 0 or -1 (not found) gives an empty list.
		for (int i = index - 1; i >= 0 && i >= index - 3; i--) {
			ids.add(periods.get(i).getLong("id"));
		}
		return ids;
	}

	/** 某期间类型下的全部非调整期间，按年度、期间号升序 */
	private static List<DynamicObject> getPeriods(long periodTypeId) {
		// The query filters only by period type; adjustment periods are dropped and the sort is
		// done in memory below.
		DynamicObject[] loaded = BusinessDataServiceHelper.load("bd_period", getAllFields4Load("bd_period"),
				new QFilter[] { new QFilter("periodtype.id", "=", periodTypeId) });
		List<DynamicObject> periods = new ArrayList<>();
		for (DynamicObject period : loaded) {
			if (!period.getBoolean("isadjustperiod")) {
				periods.add(period);
			}
		}
		// Sorting by year first is what lets the neighbour methods cross a year: the last period
		// of one year sits directly before number 1 of the next.
		periods.sort(Comparator.comparingInt((DynamicObject p) -> p.getInt("periodyear"))
				.thenComparingInt(p -> p.getInt("periodnumber")));
		return periods;
	}

	private static DynamicObject loadPeriod(Object periodId) {
		// toLong accepts an id, a data package or a numeric string, so callers may pass any of
		// these.
		return BusinessDataServiceHelper.loadSingle(toLong(periodId), "bd_period");
	}

	/** 与该期间同类型的全部期间 */
	private static List<DynamicObject> getSiblingPeriods(Object periodId) {
		return getPeriods(loadPeriod(periodId).getLong("periodtype_id"));
	}

	private static int indexOf(List<DynamicObject> periods, Object periodId) {
		long id = toLong(periodId);
		for (int i = 0; i < periods.size(); i++) {
			// Linear scan on the primary key taken as a long.
			if (periods.get(i).getLong("id") == id) {
				return i;
			}
		}
		return -1;
	}

	private static Long toLong(Object value) {
		// A data package is reduced to its primary key first.
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Anything else is parsed from its string form, so a non-numeric value or null throws
		// NumberFormatException.
		return Long.valueOf(String.valueOf(value));
	}

	// ------------------------------------------------------------------ 报表过滤

	/**
	 * 多选基础资料过滤项选中的ID，未选时返回空列表
	 */
	public static ArrayList<Long> getSumInfoIds(FilterInfo filter, String filterKey) {
		ArrayList<Long> ids = new ArrayList<>();
		// A single DynamicObject yields one id and a collection yields one id per element; any
		// other value, null included, leaves the list empty.
		Object value = filter.getValue(filterKey);
		if (value instanceof DynamicObject) {
			ids.add(toLong(value));
		} else if (value instanceof DynamicObjectCollection) {
			for (DynamicObject obj : (DynamicObjectCollection) value) {
				ids.add(toLong(obj));
			}
		}
		return ids;
	}

	// ------------------------------------------------------------------ 字段列表

	/**
	 * 实体的全部字段（表头字段与分录字段，分录字段用原名，不含分录id/seq），用于onPreparePropertys
	 */
	public static Set<String> getAllFieldSet(String entityName) {
		// LinkedHashSet keeps metadata order and holds only one copy of a name found both in the
		// header and in an entry, or in two entries.
		Set<String> fields = new LinkedHashSet<>();
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof EntryProp) {
				// Entry fields are added under their bare names without the entry key, and the
				// entry's own id and seq and any nested entries are skipped.
				for (IDataEntityProperty entryProp : ((EntryProp) prop).getItemType().getProperties()) {
					String name = entryProp.getName();
					if (!(entryProp instanceof EntryProp) && !"id".equalsIgnoreCase(name) && !"seq".equalsIgnoreCase(name)) {
						fields.add(name);
					}
				}
			} else {
				// Header properties are added as they are, header id included.
				fields.add(prop.getName());
			}
		}
		return fields;
	}

	/**
	 * BusinessDataServiceHelper.load用的字段列表（逗号分隔，含分录字段，不含大文本*_tag字段）
	 */
	public static String getAllFields4Load(String entityName) {
		StringBuilder sb = new StringBuilder();
		for (String field : getAllFieldSet(entityName)) {
			// Fields ending in _tag are left out of the load list.
			if (field.endsWith("_tag")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(field);
		}
		return sb.toString();
	}

	/**
	 * QueryServiceHelper.query用的字段列表。
	 * entryKey为空时只取表头字段；否则另取该分录字段，分录字段以原名作别名（与表头重名时保留带分录前缀的列名），
	 * 分录主键列名为"分录.id"。基础资料取其ID，多选基础资料、大文本*_tag与子分录不取。
	 */
	public static String getAllFields4Query(String entityName, String entryKey) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		List<String> headFields = new ArrayList<>();
		List<String> entryFields = new ArrayList<>();
		for (IDataEntityProperty prop : type.getProperties()) {
			String name = prop.getName();
			if (prop instanceof EntryProp) {
				// Only the entry whose name equals entryKey, ignoring case, contributes fields.
				// With a null entryKey equalsIgnoreCase returns false, so only header fields come
				// back.
				if (name.equalsIgnoreCase(entryKey)) {
					for (IDataEntityProperty entryProp : ((EntryProp) prop).getItemType().getProperties()) {
						// The entry id is kept and later becomes entryKey.id without an alias; seq
						// is skipped.
						if (queryable(entryProp) && !"seq".equalsIgnoreCase(entryProp.getName())) {
							entryFields.add(entryProp.getName());
						}
					}
				}
			} else if (queryable(prop)) {
				headFields.add(name);
			}
		}
		StringBuilder sb = new StringBuilder(String.join(",", headFields));
		for (String field : entryFields) {
			// Each entry field is qualified with the entry key and aliased to its bare name,
			// unless it is id or a header field has the same name (case ignored). With entryKey
			// entryentity, yrpg_price becomes "entryentity.yrpg_price yrpg_price", while a field
			// sharing a header name keeps only its qualified name.
			sb.append(",").append(entryKey).append(".").append(field);
			if (!"id".equalsIgnoreCase(field) && !containsIgnoreCase(headFields, field)) {
				sb.append(" ").append(field);
			}
		}
		return sb.toString();
	}

	private static boolean queryable(IDataEntityProperty prop) {
		// Entries, multi-select base data and _tag fields are excluded; single base data and all
		// other properties are kept.
		return !(prop instanceof EntryProp) && !(prop instanceof MulBasedataProp) && !prop.getName().endsWith("_tag");
	}

	private static boolean containsIgnoreCase(List<String> list, String value) {
		for (String s : list) {
			if (s.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ 分批与保存

	/**
	 * 把ID集合按批拆分（每批最多1000个），空集合返回空列表
	 */
	public static List<Set<Long>> getSplitList(Set<Long> ids) {
		return split(ids);
	}

	/**
	 * 把数据包集合按批拆分（每批最多1000个），空集合返回空列表
	 */
	public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> objs) {
		return split(objs);
	}

	private static <T> List<Set<T>> split(Set<T> items) {
		List<Set<T>> batches = new ArrayList<>();
		Set<T> batch = null;
		for (T item : items) {
			// A new batch opens on the first item and whenever the current batch holds BATCH_SIZE
			// items: 2500 ids give batches of 1000, 1000 and 500. An empty set gives an empty list
			// because no batch is ever created.
			if (batch == null || batch.size() >= BATCH_SIZE) {
				// LinkedHashSet keeps each batch in the input set's iteration order.
				batch = new LinkedHashSet<>();
				batches.add(batch);
			}
			batch.add(item);
		}
		return batches;
	}

	/**
	 * 保存一批数据包
	 */
	public static void saveSet(Set<DynamicObject> objs) {
		// Null or empty input returns without calling the save service.
		if (objs == null || objs.isEmpty()) {
			return;
		}
		SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
	}

	/**
	 * 关闭数据集，跳过null
	 */
	public static void closeDataSets(DataSet... dataSets) {
		for (DataSet ds : dataSets) {
			if (ds != null) {
				ds.close();
			}
		}
	}

	// ------------------------------------------------------------------ 调度任务查重

	/**
	 * 是否已有同类调度任务在排队或执行：任务编码包含（去掉%后的）给定文本、且状态为SCHEDULED或RUNNING
	 */
	public static Boolean judgeRepeate(String jobNumberPattern) {
		// Percent signs are removed, so a LIKE-style pattern such as %ABC% becomes the plain text
		// ABC, which is then matched in memory with a case-sensitive contains.
		String text = jobNumberPattern.replace("%", "");
		// The query filters only on status, so every scheduled or running job is fetched and its
		// number is checked here.
		DynamicObjectCollection jobs = QueryServiceHelper.query("sch_job", "id,number,status",
				new QFilter[] { new QFilter("status", "in", Arrays.asList("SCHEDULED", "RUNNING")) });
		for (DynamicObject job : jobs) {
			String number = job.getString("number");
			// A job with a null number never matches; the first match returns TRUE.
			if (number != null && number.contains(text)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
