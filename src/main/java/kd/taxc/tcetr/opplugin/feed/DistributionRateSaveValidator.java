/*
 * Validates records that carry an org and a validity period when they are saved. Each record must
 * have both dates, start on the first day of a month, end on the last day of a month, not run
 * backwards, and not overlap another record of the same org. Each check adds a fatal error instead
 * of stopping, so one record can collect several messages. After the checks, both dates are passed
 * through DateUtils.getFirstDateOfMonth and getLastDateOfMonth and written back onto the record.
 */
package kd.taxc.tcetr.opplugin.feed;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class DistributionRateSaveValidator extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    long currentId = currentObj.getLong("id");
                    // A missing org falls back to id 0, so the overlap query then matches records
                    // whose org is 0 instead of failing.
                    Long orgId = Optional.ofNullable(currentObj.getDynamicObject("org")).map(s -> s.getLong("id")).orElseGet(() -> 0L);
                    Date startdate = currentObj.getDate("startdate");
                    Date enddate = currentObj.getDate("enddate");
                    // Only this null check guards the date maths below; if either date is missing,
                    // no other check or rewrite runs for this record.
                    if (Objects.isNull(startdate) || Objects.isNull(enddate)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起或止不能为空", "DistributionRateSaveValidator_1", "taxc-tcetr", new Object[0]));
                    } else {
                        LocalDate startdateLocalDate = date2LocalDate(startdate);
                        int startDayOfMonth = startdateLocalDate.getDayOfMonth();
                        // firstDayOfNextMonth always lands on day 1, so this value is 1 and a
                        // start on the 15th fails because 15 != 1.
                        int firstDay = startdateLocalDate.with(TemporalAdjusters.firstDayOfNextMonth()).getDayOfMonth();

                        LocalDate enddateLocalDate = date2LocalDate(enddate);
                        int endDayOfMonth = enddateLocalDate.getDayOfMonth();
                        // lastDay is the length of the end date's month, so an end on the 30th of
                        // a 31-day month fails (30 != 31), while the 28th of a 28-day February
                        // passes.
                        int lastDay = enddateLocalDate.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();
                        if (startDayOfMonth != firstDay || endDayOfMonth != lastDay) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起必须为月初，有效期止必须为月末", "DistributionRateSaveValidator_2", "taxc-tcetr", new Object[0]));
                        }
                        // This check is separate from the month check, so a reversed range that
                        // also misses the month bounds reports both errors.
                        if (startdate.after(enddate)) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期止不能小于有效期起", "DistributionRateSaveValidator_3", "taxc-tcetr", new Object[0]));
                        }
                        // The overlap query uses the dates as entered, before they are rewritten
                        // below.
                        String existNumber = getIntersectingNumbers(orgId, startdate, enddate, currentId);
                        if (StringUtil.isNotBlank(existNumber)) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("有效期内已存在数据：%s", "DistributionRateSaveValidator_4", "taxc-tcetr", new Object[0]), existNumber));
                        }
                        // This runs even when fatal errors were added above, and it changes the
                        // record object in place.
                        currentObj.set("startdate", DateUtils.getFirstDateOfMonth(startdate));
                        currentObj.set("enddate", DateUtils.getLastDateOfMonth(enddate));
                    }
                }
            }

            // Two inclusive ranges intersect when each one starts no later than the other ends. A
            // new range from March 1 to June 30 meets an existing one starting June 1 (June 1 <=
            // June 30 and its end >= March 1), but not one starting July 1. Excluding the current
            // id keeps a re-saved record from matching itself. The query runs on the validator's
            // entityKey and returns null on no match, otherwise the numbers joined with commas.
            private String getIntersectingNumbers(Long orgId, Date startdate, Date enddate, Long currentId) {
                QFilter q1 = new QFilter("org", "=", orgId);
                QFilter q2 = new QFilter("startdate", "<=", enddate);
                QFilter q3 = new QFilter("enddate", ">=", startdate);
                QFilter q4 = new QFilter("id", "!=", currentId);
                DynamicObjectCollection numbers = QueryServiceHelper.query(this.entityKey, "number", new QFilter[]{q1, q2, q3, q4});
                if (CollectionUtils.isEmpty(numbers)) {
                    return null;
                } else {
                    return numbers.stream().map(s -> s.getString("number")).collect(Collectors.joining(","));
                }
            }

            public LocalDate date2LocalDate(Date date) {
                if (date == null) {
                    return null;
                }
                // Converts through the JVM default time zone, so the day of month checked above
                // depends on that zone.
                return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            }
        });
    }
}
