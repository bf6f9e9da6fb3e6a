// Stand-in for the tax base module's superclass of export rows (ExportExcelUtils).
package kd.taxc.bdtaxr.common.dto;

/**
 * Stand-in for the tax base module's superclass of export rows (ExportExcelUtils).
 */
public class BaseRowModel {
}
