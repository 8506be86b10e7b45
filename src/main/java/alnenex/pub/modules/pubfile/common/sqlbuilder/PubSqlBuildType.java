package alnenex.pub.modules.pubfile.common.sqlbuilder;

/**
 * sql构建类型
 */
public enum PubSqlBuildType {
    /**
     * 修改目录名
     */
    modifyDirName,

    /**
     * 普通移动操作
     */
    commonMove,

    /**
     * 强制删除
     */
    delForce
}
