/*
 * Runs the foreign-trade refund draft screen end to end on an in-memory store and prints what each
 * step shows. A draft opened with no "source" parameter shows the licence refusal. Stored draft 80
 * is then driven through one view: the picked declaration fills the goods rows, a typed deal rate
 * recomputes that row's amounts, and the invoice picker appends ticked lines. The last operation
 * result tells whether save got past the licence check.
 */
package kd.taxc.tcetr.example;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormDriver;
import kd.bos.form.IFormView;
import kd.bos.orm.DataStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The start: does the platform's part and no more. Loads a small data file, opens a stored foreign-trade
 * refund draft through the driver, picks a customs declaration, adds invoices through the invoice
 * picker and prints what the screens show.
 */
public class DraftExample {

    public static void main(String[] args) {
        // The store is reset before loading, so records left from an earlier run in the same JVM
        // do not mix with the file's records.
        DataStore.reset();
        DataStore.loadJson("example/data.json");

        System.out.println("== Draft opened from the menu (licence check)");
        // A null pk opens a new draft, and the empty parameter map carries no "source" entry, so
        // the notifications printed are what the page raises in that case.
        IFormView refused = FormDriver.openBill("tcetr_ckts_dgdj", null, new HashMap<>());
        printNotifications(refused);

        System.out.println("== Stored draft DG-2026-0001 opened with source \"createdraft\"");
        Map<String, Object> params = new HashMap<>();
        params.put("source", "createdraft");
        IFormView draft = FormDriver.openBill("tcetr_ckts_dgdj", 80L, params);
        // org holds a base-data reference, so the value is cast to DynamicObject to read its name;
        // sbny holds a Date, which DateUtils formats.
        System.out.println("org " + ((DynamicObject) draft.getModel().getValue("org")).getString("name")
                + ", sbny " + DateUtils.format((Date) draft.getModel().getValue("sbny")) + ", sbpc " + draft.getModel().getValue("sbpc"));

        System.out.println("== Customs declaration D2026001 picked");
        // The last argument is the goods row index: pk 60 goes into exportbasedata1 of row 0, and
        // the loop below reads whatever rows the pick produced.
        FormDriver.pickF7(draft, "exportbasedata1", 60L, 0);
        for (DynamicObject row : draft.getModel().getEntryEntity("outentryentity")) {
            System.out.printf("goods row %s: %s, qty %s %s, trade amount %s %s, FOB %s, export sales %s, %s%n",
                    row.getInt("seq"), row.getString("goodsglh"), row.getBigDecimal("tradeqty").stripTrailingZeros().toPlainString(),
                    row.getString("tradeunit.number"), row.getBigDecimal("tradeamount").toPlainString(),
                    row.getString("tradecurrency.number"), row.getBigDecimal("fobprice").toPlainString(),
                    row.getBigDecimal("exportsellamount").toPlainString(), row.getString("goodsecdnum"));
        }

        System.out.println("== Deal rate 7.1 typed on the USD row");
        // The rate goes on goods row 0, and that row's export sales and FOB are read back right
        // after, so the printout shows the recomputed values.
        FormDriver.setValue(draft, "dealrate", new java.math.BigDecimal("7.1"), 0);
        DynamicObject first = draft.getModel().getEntryRowEntity("outentryentity", 0);
        System.out.println("export sales " + first.getBigDecimal("exportsellamount").toPlainString() + ", FOB " + first.getBigDecimal("fobprice").toPlainString());

        System.out.println("== Sales invoice picker (invoiceaddrow)");
        FormDriver.itemClick(draft, "invoiceaddrow");
        IFormView picker = FormDriver.lastChild(draft);
        System.out.println("picker " + picker.getEntityId() + " lists " + picker.getModel().getEntryRowCount("entryentity") + " zero-rate invoice lines");
        // OK is clicked before any row is ticked, so nothing is appended, and the notifications
        // printed next are the picker's reply to the empty choice.
        FormDriver.click(picker, "btnok");
        printNotifications(picker);
        // Picker rows 0 and 1 are ticked; the second OK appends them to the draft's
        // invoiceentryentity, which the loop then prints.
        FormDriver.tickRows(picker, "entryentity", 0, 1);
        FormDriver.click(picker, "btnok");
        for (DynamicObject row : draft.getModel().getEntryEntity("invoiceentryentity")) {
            System.out.printf("invoice row %s: %s %s, %s x %s = %s, rate %s%n", row.getInt("seq"), row.getString("sinvoiceno"),
                    row.getString("goodsname"), row.getBigDecimal("num").stripTrailingZeros().toPlainString(),
                    row.getBigDecimal("unitprice").stripTrailingZeros().toPlainString(), row.getBigDecimal("amount").toPlainString(),
                    row.getString("invoicetaxrate"));
        }

        System.out.println("== Save (licence check of the save operation)");
        FormDriver.invokeOperation(draft, "save");
        List<OperationResult> results = FormDriver.operationResults(draft);
        // operationResults holds every result of the view, so the save just invoked is the last
        // element.
        OperationResult save = results.get(results.size() - 1);
        System.out.println("save " + (save.isSuccess() ? "succeeded" : "refused:\n" + save.getMessage()));
    }

    private static void printNotifications(IFormView view) {
        for (String notification : FormDriver.notifications(view)) {
            System.out.println("notification: " + notification);
        }
    }
}
