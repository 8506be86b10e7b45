/*
 * Shows a startup animation. The stage is given the tray icon image and a transparent style, then
 * holds a 500 by 500 WebView that loads action/action.html from the classpath with JavaScript on.
 * openAnimation shows the stage, and closeAnimation closes the same stage once the caller is done
 * with it. Any failure while building or showing it is only logged.
 */
package alnenex.pub.tray;

import ch.qos.logback.classic.Logger;

import alnenex.pub.AlnenexApplication;

import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.LoggerFactory;

/**
 * 启动加载动画
 */
public class StartAnimation {
    private static final Logger logger = (Logger) LoggerFactory.getLogger(StartAnimation.class);
    Stage primaryStage;
    Scene scene;

    public StartAnimation(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * 在透明窗口中通过WebView加载HTML页面显示启动动画
     */
    public void openAnimation() {
        try {
            // getResource returns null for a missing file, so toString then throws; the catch
            // below logs that.
            String iconPath = AlnenexApplication.class.getClassLoader().getResource("img/trayIcon.png").toString();

            primaryStage.getIcons().add(new javafx.scene.image.Image(iconPath));
            // initStyle must be called before the stage is first shown, which is why it comes
            // ahead of show.
            primaryStage.initStyle(StageStyle.TRANSPARENT);
            {
                Group root = new Group();
                scene = new Scene(root, 500, 500);
                // A null fill keeps the scene from painting a background, so the transparent stage
                // shows only what the page draws.
                scene.setFill(null);
                {
                    GridPane gridpane = new GridPane();
                    gridpane.setPadding(new Insets(0));
                    {
                        WebView w = new WebView();
                        w.setStyle("-fx-background-color: ");
                        // Sizes the WebView to the 500 by 500 scene so the page fills the window.
                        w.setPrefWidth(scene.getWidth());
                        w.setPrefHeight(scene.getHeight());
                        {
                            WebEngine e = w.getEngine();
                            e.setJavaScriptEnabled(true);
                            String actionPath = AlnenexApplication.class.getClassLoader().getResource("action/action.html").toString();
                            // Loading is asynchronous; the stage is shown below without waiting
                            // for the page to finish.
                            e.load(actionPath);

                        }
                        gridpane.add(w, 1, 1);
                    }
                    root.getChildren().add(gridpane);
                }
            }
            primaryStage.setScene(scene);
            primaryStage.show();
        } catch (Exception e) {
            // Errors are logged rather than thrown, so a failed animation does not stop the
            // caller.
            logger.error("method:openAnimation(): \u9879\u76ee\u542f\u52a8\u52a8\u753b\u5931\u8d25 -->{}", e);
        }
    }

    public void closeAnimation() {
        // Closing only hides this stage; with implicit exit turned off by TrayMenu, the
        // application keeps running.
        primaryStage.close();
        logger.info("method:closeAnimation(): \u542f\u52a8\u52a8\u753b\u5df2\u5173\u95ed");
    }
}
