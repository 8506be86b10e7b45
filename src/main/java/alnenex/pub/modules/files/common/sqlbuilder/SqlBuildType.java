package alnenex.pub.modules.files.common.sqlbuilder;

/**
 *  sql构建类型
 */
public enum  SqlBuildType {

	/**
	 * 文件或文件夹重命名
	 */
	modifyDirName,


	/**
	 * 文件或文件夹移动（剪切、粘贴）：普通文件夹内
	 */
	commonMove,

	/**
	 * 文件或文件夹移入加密区
	 */
	moveToSafety,

	/**
	 * 文件或文件夹从加密区移出
	 */
	removeFromSafety,

	/**
	 * 文件或文件夹从回收站还原
	 */
	recoveryFromRecycle,

	/**
	 * 文件或文件夹删除到回收站
	 */
	delToRecycle,

	/**
	 * 从回收站删除，和recoveryFromRecycle正好相反
	 */
	delRecycleFile,

	/**
	 * Declaration order fixes ordinal(), so inserting a constant earlier shifts the ordinals of
	 * all later ones.
	 */
	delForce,

	/**
	 * 清空回收站
	 */
	clearRecycle

}
