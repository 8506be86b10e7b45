/*
 * Tip-style dialog layout: the constructor replaces the root and body default style classes with
 * tip ones. It only removes the heading's default class and adds none back, so tip stylesheets
 * must style the heading some other way. Body and actions then get a fixed preferred width.
 */
package alnenex.pub.admin.components;

import com.jfoenix.controls.JFXDialogLayout;

import javafx.collections.ObservableList;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;

public class CumeTipLayout extends JFXDialogLayout{

    // JFXDialogLayout keeps its heading, body and actions private; its children are those three, in order.
    private final StackPane heading = (StackPane) getChildren().get(0);
    private final StackPane body = (StackPane) getChildren().get(1);
    private final FlowPane actions = (FlowPane) getChildren().get(2);

    public CumeTipLayout() {
        super();
        ObservableList<String> headClass = getStyleClass();
        headClass.remove("jfx-dialog-layout");
        headClass.add("tip-jfx-dialog-layout");
        ObservableList<String> superHeadClass = heading.getStyleClass();
        superHeadClass.remove("jfx-layout-heading");
        // The heading class edits above and the body edits below use the panes grabbed by index in
        // the field initialisers, which run before this constructor body.
        ObservableList<String> bodyClass = body.getStyleClass();
        bodyClass.remove("jfx-layout-body");
        bodyClass.add("tip-jfx-layout-body");
        adjustSize();
    }

    /**
     * Both panes use the same 400 px width so the body and button row line up.
     */
    private void adjustSize() {
        body.setPrefWidth(400);
        actions.setPrefWidth(400);
    }

    public StackPane getSuperHeading() {
        return heading;
    }

    public StackPane getSuperBody(){
        return body;
    }

}
