/*
 * Builds declaration batch numbers and association codes. generator reads the last batch number
 * for an organization and month, keeps its digits and returns the next one padded to three digits,
 * or "001" when none is stored; the other two methods join the formatted month, a batch number and
 * an eight-digit sequence.
 */
package kd.taxc.tcetr.business.draft;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 批次号
 */
public class PatchNumberService {
    private static final String DEFAULT_INIT = "001";
    private static final Pattern pattern = Pattern.compile("[^0-9]");

    /**
     *生成新的批次号
     * @param orgId
     * @param sbny
     * @return
     */
    public String generator(Long orgId, Date sbny){
        String sbpc = CktsDraftService.querySbpc(orgId, sbny);
        if (StringUtil.isEmpty(sbpc) || "null".equals(sbpc)) {
            return DEFAULT_INIT;
        }
        // Example: a stored "005" strips to "005", parses to 5 and returns "006"; %03d sets only a
        // minimum width, so 999 gives "1000".
        Matcher matcher = pattern.matcher(sbpc);
        String digits = matcher.replaceAll("");
        int number = Integer.parseInt(digits);
        number += 1;
        return String.format("%03d", number);
    }

    /**
     * 获取一条
     * @param sbny
     * @param sbpc
     * @param index
     * @return
     */
    public String getOneAssociationCode(Date sbny, String sbpc, int index){
        if (sbny == null || sbpc == null){
            return "";
        }
        String dateStr = DateUtils.format(sbny, DateUtils.YYYYMM);
        return dateStr + sbpc + String.format("%08d", index);
    }

    /**
     * 生成关联号
     * @param sbny 申报日期
     * @param sbpc 批次号
     * @param size 生成数量
     * @return
     */
    public Map<Integer, String> getAssociationCode(Date sbny, String sbpc, int size){
        Map<Integer, String> result = new HashMap<>(16);
        if (sbny == null || sbpc == null){
            return result;
        }
        String dateStr = DateUtils.format(sbny, DateUtils.YYYYMM);
        // Keys run from 0 to size-1 but each code uses key+1, so size 3 gives codes ending in
        // 00000001 to 00000003; a size of zero or less gives an empty map.
        return IntStream.range(0, size).boxed().collect(
                Collectors.toMap(s -> s, s -> dateStr + sbpc + String.format("%08d", s + 1)));
    }
}
