/*
 * Handles a click on a scheduled-task navigation entry. Once the task has ended, it asks the
 * framework to clear the task and opens the scheduled-task list for the tcetr application in a new
 * main tab. While the task is still running, it reopens the modal progress form on the page that
 * started the task. That form gets the serialized job form info, the task id and the service app
 * id, and reuses the job's close callback.
 */
package kd.taxc.tcetr.formplugin.wfmanual;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

/**
 * 自定义任务导航部件控件
 *
 */
public class MyTaskClick extends AbstractTaskClick {

	/**
	 * 自定义事件动作。
	 *
	 * @param e 点击事件参数
	 */
	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = this.queryTask();
		IFormView parentView = this.getParentView();
		// An ended task never reaches the parent-view check, so the list opens even after the
		// starting page has been closed.
		if (taskInfo.isTaskEnd()) {
			String taskId = taskInfo.getId();
			if (StringUtil.isBlank(taskId)) {
				// Execution continues after this message, so the task list below still opens.
				getMainView().showMessage(ResManager.loadKDString("\u65e0\u6cd5\u83b7\u53d6\u5230\u4efb\u52a1\u7f16\u53f7\uff0c\u6253\u5f00\u8be6\u60c5\u5931\u8d25\uff01", "MyTaskClick_0", "taxc-tcetr", new Object[0]));
			}
			//任务已结束，清理任务
			e.setClearTask(true);
			ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("sch_task");
            listShowParameter.setFormId("bos_list");
            listShowParameter.setAppId("tcetr"); 
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// 加入要显示的过滤条件
			listShowParameter.getListFilterParameter().setFilter(new QFilter("appid", QCP.equals, "tcetr"));
			getMainView().showForm(listShowParameter);
			return;
		}
		// A null parent view means the page that launched the task is gone, so no view is left to
		// host the modal progress form.
		if (parentView == null) {
			getMainView().showMessage(ResManager.loadKDString("\u542f\u52a8\u4efb\u52a1\u7684\u9875\u9762\u5df2\u7ecf\u5173\u95ed\uff0c\u4e0d\u80fd\u518d\u6253\u5f00\u8fdb\u5ea6\u754c\u9762", "MyTaskClick_1", "taxc-tcetr", new Object[0]));
			return;
		}

		this.showProgressForm(parentView);

	}

	/**
	 * 打开任务进度界面
	 * 
	 * @param view   父页面
	 */
	private void showProgressForm(IFormView view) {
		// Nothing is opened when a progress form already exists, so repeated clicks do not stack
		// copies.
		if (!this.isExistProgressForm()) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("sch_taskprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
				showParameter.setCaption(this.getJobFormInfo().getCaption());
			}

			Map<String, Object> customParams = showParameter.getCustomParams();
			customParams.put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
			String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
			customParams.put("sch_clientjobinfo", jobInfoStr);
			customParams.put("sch_taskid", this.getTaskId());
			// 关闭回调沿用任务信息中的回调
			showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
			view.showForm(showParameter);
			this.getMainView().sendFormAction(view);
			this.setProgressPageId(showParameter.getPageId());
		}

	}

}
