package alnenex.pub.admin.components;

import com.jfoenix.controls.JFXDialogLayout;

import javafx.collections.ObservableList;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;

/**
 * JFoenix dialog layout whose default style classes are swapped for alnenex ones. The removal
 * means stylesheet rules for the library defaults no longer apply here.
 */
public class CumeDialogLayout extends JFXDialogLayout{

    // JFXDialogLayout keeps its heading, body and actions private; its children are those three, in order.
    private final StackPane heading = (StackPane) getChildren().get(0);
    private final StackPane body = (StackPane) getChildren().get(1);
    private final FlowPane actions = (FlowPane) getChildren().get(2);

    public CumeDialogLayout() {
        super();
        ObservableList<String> headClass = getStyleClass();
        headClass.remove("jfx-dialog-layout");
        headClass.add("alnenex-jfx-dialog-layout");
        ObservableList<String> superHeadClass = heading.getStyleClass();
        superHeadClass.remove("jfx-layout-heading");
        superHeadClass.add("alnenex-jfx-layout-heading");

        ObservableList<String> bodyClass = body.getStyleClass();
        bodyClass.remove("jfx-layout-body");
        bodyClass.add("alnenex-jfx-layout-body");
        adjustSize();
    }

    /**
     * Body and action bar get the same 400 px preferred width so they line up.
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
