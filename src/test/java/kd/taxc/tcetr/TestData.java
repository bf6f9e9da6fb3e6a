package kd.taxc.tcetr;

import kd.bos.context.RequestContext;
import kd.bos.form.FormDriver;
import kd.bos.orm.DataStore;
import kd.bos.schedule.form.JobForm;

/**
 * Lays a fresh store, form runtime and job runtime for a test, as user 1 in org 1, loaded with one
 * records file.
 */
public final class TestData {

    private TestData() {
    }

    public static void load(String recordsFile) {
        DataStore.reset();
        FormDriver.reset();
        JobForm.reset();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(1L);
        DataStore.loadJson(recordsFile);
    }
}
