/*
 * DataFX controller for the download-app guide step. It registers itself in AdminBeanManager under
 * "DownloadAppGuide" once injected. Its only button moves on to the main menu pane.
 */
package alnenex.pub.admin.controller;

import com.jfoenix.controls.JFXButton;

import alnenex.pub.admin.AdminApplication;
import alnenex.pub.admin.components.AdminBeanManager;

import io.datafx.controller.FXMLController;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;
import io.datafx.controller.flow.context.FXMLViewFlowContext;
import io.datafx.controller.flow.context.ViewFlowContext;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;

import javax.annotation.PostConstruct;

@FXMLController(value = "/fxml/downloadAppGude.fxml", title = "下载app向导")
public class DownloadAppGuide {

    @FXMLViewFlowContext
    private ViewFlowContext useFlowContent;
    @FXML
    private AnchorPane root;

    @FXML
    private FlowPane fsPane;

    /**
     * The trigger id "nextStepBT" links this button to the nextStepBT action method.
     */
    @FXML
    @ActionTrigger("nextStepBT")
    private JFXButton nextStepBT;

    @PostConstruct
    public void init() {
        // Registration happens in PostConstruct, so lookups succeed only after DataFX has created
        // this view.
        AdminBeanManager.addBean(this);
    }

    @ActionMethod("nextStepBT")
    public void nextStepBT() {
        AdminApplication.forwardPane("menu_main_id");
    }
}
