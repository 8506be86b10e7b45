/*
 * Orders the steps of a migration task from not started (0) to finished (6), each with its int
 * step value. It also maps a stored value back to its step.
 */
package alnenex.pub.common.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 任务的步骤
 *         0: 准备开始
 *         1：数据整理准备完毕
 *         2：表迁移完成
 *         3：文件迁移
 *         4：通讯录迁移
 *         5：重建关系表
 *         6：迁移完毕
 */
public enum ShiftTaskStep {
    NOSTART(0),
    DATAPREPARE(1),
    TABLETRANS(2),
    FILETRANS(3),
    CONTACTTRANS(4),
    RELATETTABLERANS(5),
    FINISHED(6);

    private int step;
    ShiftTaskStep(int step){
        this.step  =step;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public static ShiftTaskStep getByVal(int step){
        // Scans the constants in declaration order. A value outside 0 to 6 gives null, which a
        // caller has to check before use.
        Optional<ShiftTaskStep> optional = Arrays.stream(ShiftTaskStep.values())
                .filter(p -> p.getStep() == step).findFirst();
        if (optional.isPresent()){
            return optional.get();
        }
        return null;
    }



}
