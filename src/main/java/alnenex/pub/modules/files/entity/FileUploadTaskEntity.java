/*
 * A Nutz DAO entity mapped to the table file_upload_task, holding one upload task as a single row.
 * It records who uploads, the file's identity and paths, chunk and byte progress, the client and
 * kind of action, and where the file is stored (personal or group, local or external disk, safe
 * box). Apart from getExternalPath, which trims, the accessors read and write the fields
 * unchanged. equals, hashCode and toString all go through the getters and cover every field
 * declared here, but no field of BaseEntity.
 */
package alnenex.pub.modules.files.entity;

import cn.hutool.core.util.StrUtil;

import alnenex.common.base.BaseEntity;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 文件上传任务entity
 *
 */

@Table("file_upload_task")
public class FileUploadTaskEntity extends BaseEntity {

    @Name
    @Column("task_id")
    @Comment("任务ID")
    @ColDefine(width = 256)
    private String taskId;

    /**
     * Kept as text of up to 256 characters; it is the user's access id, stored next to the numeric
     * userId.
     */
    @Column("access_id")
    @Comment("用户accessId")
    @ColDefine(width = 256)
    private String accessId;

    /**
     * A nullable Long, so a missing value stays null rather than 0; per its column comment it is
     * used for migration.
     */
    @Column("file_id")
    @Comment("文件ID,迁移用")
    private Long fileId;

    @Column("user_id")
    @Comment("用户ID")
    private Long userId;

    @Column("file_md5")
    @Comment("文件Md5")
    @ColDefine(width = 256)
    private String fileMd5;

    @Column("file_name")
    @Comment("文件名称")
    @ColDefine(width = 256)
    private String fileName;

    /**
     * Stored as TEXT rather than a 256-wide column, so full paths longer than the other string
     * columns still fit.
     */
    @Column("file_path")
    @Comment("文件全路径")
    @ColDefine(customType = "TEXT", type = ColType.TEXT)
    private String filePath;

    /**
     * Also TEXT, for the same reason as filePath.
     */
    @Column("parent_path")
    @Comment("文件父路径")
    @ColDefine(customType = "TEXT", type = ColType.TEXT)
    private String parentPath;

    /**
     * A primitive long, so a task built without a size is saved with 0, never null.
     */
    @Column("file_size")
    @Comment("文件长度")
    private long fileSize;

    /**
     * Holds the parent directory as sent by the front end, separate from the parentPath computed
     * for storage.
     */
    @Column("file_dir")
    @Comment("前端传过来文件父路径")
    @ColDefine(customType = "TEXT", type = ColType.TEXT)
    private String fileDir;

    /**
     * Starts at -1 rather than 0, so a task where no folder was chosen differs from one with
     * folder id 0.
     */
    @Column("dir_id")
    @Comment("选择的盒子端文件夹ID")
    private int dirId = -1;

    /**
     * Per the column comment, 1 is success, 2 is transferring and 3 is failed; a new object starts
     * at 0, which is none of these until a setter runs.
     */
    @Column("status")
    @Comment("任务状态 1成功 2正在传输 3失败")
    private int status;

    /**
     * The file start, server cache end and downloaded length are primitive longs defaulting to 0;
     * together they track how far the transfer has got.
     */
    @Column("file_start")
    @Comment("文件起始位置")
    private long fileStart;

    @Column("server_end")
    @Comment("服务器缓存结束位置")
    private long serverEnd;

    @Column("down_len")
    @Comment("已下载长度")
    private long downLen;

    /**
     * The current chunk and the total chunk count are primitive ints, both 0 on a new object.
     */
    @Column("chunk")
    @Comment("当前切片数")
    private int chunk;

    @Column("chunks")
    @Comment("切片总数")
    private int chunks;

    /**
     * The field name starts with a capital letter; its accessors are getTimeStamp and
     * setTimeStamp, and toString labels it "TimeStamp".
     */
    @Column("time_stamp")
    @Comment("时间戳")
    private Long TimeStamp;

    @Column("date_taken")
    @Comment("时间拍摄时间")
    private Long dateTaken;

    @Column("share_time")
    @Comment("分享时间")
    private Long shareTime;

    @Column("client_name")
    @Comment("客户端名称")
    @ColDefine(width = 256)
    private String clientName;

    /**
     * Nullable; per the column comment 1 is Android, 2 is iOS, 3 is Windows and 4 is Mac.
     */
    @Column("dtype")
    @Comment("客户端类型 1 android端 2 ios端 3 windows端 4 Mac端")
    private Integer dtype;

    /**
     * Nullable code for where the upload came from; the meaning of each value is listed in the
     * column comment.
     */
    @Column("action_type")
    @Comment("动态类型：0-微信及其他 1-上传 2-共享(相册) 3-相册备份  4-外设复制 5-samba复制 6-智能下载")
    private Integer actionType;

    /**
     * Boxed and starting at false, but setIsCollect can still store null, which equals and
     * hashCode handle.
     */
    @Column("is_collect")
    @Comment("是否收藏")
    private Boolean isCollect = false;

    @Column("f_source")
    @Comment("来源,迁移用")
    private Integer fSource;

    /**
     * Starts at 1, so a task counts as private unless changed; per its column comment it is used
     * for migration.
     */
    @Column("is_pri")
    @Comment("是否私有,迁移用")
    private Integer isPri = 1;

    /**
     * Starts at -1, so a task where the overwrite choice was never set differs from 0 and 1.
     */
    @Column("cover_file")
    @Comment("同名同路径是否覆盖")
    private int coverFile = -1;

    /**
     * A primitive boolean whose accessors are isExternal and setExternal, not getIsExternal and
     * setIsExternal.
     */
    @Column("is_external")
    @Comment("是否存储到外设")
    private boolean isExternal = false;

    /**
     * Up to 256 characters; reads go through getExternalPath, which trims it.
     */
    @Column("external_path")
    @Comment("外设路径")
    @ColDefine(width = 256)
    private String externalPath;

    /**
     * Returns the path with leading and trailing whitespace trimmed, but only when it has some
     * non-blank character. Null, empty or all-blank values come back as stored: "  /mnt/usb "
     * becomes "/mnt/usb", while "   " stays "   ". Because equals, hashCode and toString call this
     * getter, two tasks whose paths differ only in outer whitespace compare equal.
     */
    public String getExternalPath() {
        if (StrUtil.isNotBlank(externalPath)) {
            return StrUtil.trim(externalPath);
        }
        return externalPath;
    }

    @Column("disk_serial")
    @Comment("硬盘串号")
    @ColDefine(width = 256)
    private String diskSerial;

    /**
     * The column name keeps its mixed case, "is_safeBox", as written in the annotation.
     */
    @Column("is_safeBox")
    @Comment("是否是保险柜文件上传")
    private Boolean isSafeBox = false;

    /**
     * Nullable; per its column comment it is only meaningful when uploadType marks a public-file
     * upload.
     */
    @Column("group_id")
    @Comment("如果是公共文件，上传的群组id")
    private Long groupId;

    /**
     * Starts at 0; per the column comment, 0 or null means a personal file and 1 a public (group)
     * file.
     */
    @Column("upload_type")
    @Comment("上传类型，0或空：个人文件，1-公共文件")
    private Integer uploadType = 0;

    public String getTaskId() {
        return this.taskId;
    }

    public String getAccessId() {
        return this.accessId;
    }

    public Long getFileId() {
        return this.fileId;
    }

    public Long getUserId() {
        return this.userId;
    }

    public String getFileMd5() {
        return this.fileMd5;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getParentPath() {
        return this.parentPath;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String getFileDir() {
        return this.fileDir;
    }

    public int getDirId() {
        return this.dirId;
    }

    public int getStatus() {
        return this.status;
    }

    public long getFileStart() {
        return this.fileStart;
    }

    public long getServerEnd() {
        return this.serverEnd;
    }

    public long getDownLen() {
        return this.downLen;
    }

    public int getChunk() {
        return this.chunk;
    }

    public int getChunks() {
        return this.chunks;
    }

    public Long getTimeStamp() {
        return this.TimeStamp;
    }

    public Long getDateTaken() {
        return this.dateTaken;
    }

    public Long getShareTime() {
        return this.shareTime;
    }

    public String getClientName() {
        return this.clientName;
    }

    public Integer getDtype() {
        return this.dtype;
    }

    public Integer getActionType() {
        return this.actionType;
    }

    public Boolean getIsCollect() {
        return this.isCollect;
    }

    public Integer getFSource() {
        return this.fSource;
    }

    public Integer getIsPri() {
        return this.isPri;
    }

    public int getCoverFile() {
        return this.coverFile;
    }

    /**
     * The getter for the primitive isExternal flag, named in boolean style.
     */
    public boolean isExternal() {
        return this.isExternal;
    }

    public String getDiskSerial() {
        return this.diskSerial;
    }

    public Boolean getIsSafeBox() {
        return this.isSafeBox;
    }

    public Long getGroupId() {
        return this.groupId;
    }

    public Integer getUploadType() {
        return this.uploadType;
    }

    public void setTaskId(final String taskId) {
        this.taskId = taskId;
    }

    public void setAccessId(final String accessId) {
        this.accessId = accessId;
    }

    public void setFileId(final Long fileId) {
        this.fileId = fileId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setFileMd5(final String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public void setParentPath(final String parentPath) {
        this.parentPath = parentPath;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileDir(final String fileDir) {
        this.fileDir = fileDir;
    }

    public void setDirId(final int dirId) {
        this.dirId = dirId;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public void setFileStart(final long fileStart) {
        this.fileStart = fileStart;
    }

    public void setServerEnd(final long serverEnd) {
        this.serverEnd = serverEnd;
    }

    public void setDownLen(final long downLen) {
        this.downLen = downLen;
    }

    public void setChunk(final int chunk) {
        this.chunk = chunk;
    }

    public void setChunks(final int chunks) {
        this.chunks = chunks;
    }

    /**
     * The parameter keeps the field's capitalised name.
     */
    public void setTimeStamp(final Long TimeStamp) {
        this.TimeStamp = TimeStamp;
    }

    public void setDateTaken(final Long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setShareTime(final Long shareTime) {
        this.shareTime = shareTime;
    }

    public void setClientName(final String clientName) {
        this.clientName = clientName;
    }

    public void setDtype(final Integer dtype) {
        this.dtype = dtype;
    }

    public void setActionType(final Integer actionType) {
        this.actionType = actionType;
    }

    /**
     * Accepts null, which replaces the default false; callers reading getIsCollect must allow for
     * that.
     */
    public void setIsCollect(final Boolean isCollect) {
        this.isCollect = isCollect;
    }

    public void setFSource(final Integer fSource) {
        this.fSource = fSource;
    }

    public void setIsPri(final Integer isPri) {
        this.isPri = isPri;
    }

    public void setCoverFile(final int coverFile) {
        this.coverFile = coverFile;
    }

    /**
     * Setter for isExternal, named without the "Is" that the boxed flags such as setIsSafeBox
     * keep.
     */
    public void setExternal(final boolean isExternal) {
        this.isExternal = isExternal;
    }

    /**
     * Stores the value as given; trimming only happens when it is read.
     */
    public void setExternalPath(final String externalPath) {
        this.externalPath = externalPath;
    }

    public void setDiskSerial(final String diskSerial) {
        this.diskSerial = diskSerial;
    }

    public void setIsSafeBox(final Boolean isSafeBox) {
        this.isSafeBox = isSafeBox;
    }

    public void setGroupId(final Long groupId) {
        this.groupId = groupId;
    }

    public void setUploadType(final Integer uploadType) {
        this.uploadType = uploadType;
    }

    /**
     * Two tasks are equal only when every field declared here matches. Primitive fields are
     * compared first, then boxed numbers and flags, then strings. Boxed and string values are
     * compared null-safely, so two nulls match but null never matches a value. Inherited
     * BaseEntity fields are not compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FileUploadTaskEntity)) return false;
        final FileUploadTaskEntity other = (FileUploadTaskEntity) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass overrides
        // canEqual to refuse plain FileUploadTaskEntity objects.
        if (!other.canEqual((Object) this)) return false;
        if (this.getFileSize() != other.getFileSize()) return false;
        if (this.getDirId() != other.getDirId()) return false;
        if (this.getStatus() != other.getStatus()) return false;
        if (this.getFileStart() != other.getFileStart()) return false;
        if (this.getServerEnd() != other.getServerEnd()) return false;
        if (this.getDownLen() != other.getDownLen()) return false;
        if (this.getChunk() != other.getChunk()) return false;
        if (this.getChunks() != other.getChunks()) return false;
        if (this.getCoverFile() != other.getCoverFile()) return false;
        // isExternal is compared as a primitive, so there is no null case here, unlike isSafeBox
        // below.
        if (this.isExternal() != other.isExternal()) return false;
        final Object this$fileId = this.getFileId();
        final Object other$fileId = other.getFileId();
        if (this$fileId == null ? other$fileId != null : !this$fileId.equals(other$fileId)) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
        final Object this$TimeStamp = this.getTimeStamp();
        final Object other$TimeStamp = other.getTimeStamp();
        if (this$TimeStamp == null ? other$TimeStamp != null : !this$TimeStamp.equals(other$TimeStamp)) return false;
        final Object this$dateTaken = this.getDateTaken();
        final Object other$dateTaken = other.getDateTaken();
        if (this$dateTaken == null ? other$dateTaken != null : !this$dateTaken.equals(other$dateTaken)) return false;
        final Object this$shareTime = this.getShareTime();
        final Object other$shareTime = other.getShareTime();
        if (this$shareTime == null ? other$shareTime != null : !this$shareTime.equals(other$shareTime)) return false;
        final Object this$dtype = this.getDtype();
        final Object other$dtype = other.getDtype();
        if (this$dtype == null ? other$dtype != null : !this$dtype.equals(other$dtype)) return false;
        final Object this$actionType = this.getActionType();
        final Object other$actionType = other.getActionType();
        if (this$actionType == null ? other$actionType != null : !this$actionType.equals(other$actionType))
            return false;
        final Object this$isCollect = this.getIsCollect();
        final Object other$isCollect = other.getIsCollect();
        if (this$isCollect == null ? other$isCollect != null : !this$isCollect.equals(other$isCollect)) return false;
        final Object this$FSource = this.getFSource();
        final Object other$FSource = other.getFSource();
        if (this$FSource == null ? other$FSource != null : !this$FSource.equals(other$FSource)) return false;
        final Object this$isPri = this.getIsPri();
        final Object other$isPri = other.getIsPri();
        if (this$isPri == null ? other$isPri != null : !this$isPri.equals(other$isPri)) return false;
        final Object this$isSafeBox = this.getIsSafeBox();
        final Object other$isSafeBox = other.getIsSafeBox();
        if (this$isSafeBox == null ? other$isSafeBox != null : !this$isSafeBox.equals(other$isSafeBox)) return false;
        final Object this$groupId = this.getGroupId();
        final Object other$groupId = other.getGroupId();
        if (this$groupId == null ? other$groupId != null : !this$groupId.equals(other$groupId)) return false;
        final Object this$uploadType = this.getUploadType();
        final Object other$uploadType = other.getUploadType();
        if (this$uploadType == null ? other$uploadType != null : !this$uploadType.equals(other$uploadType))
            return false;
        final Object this$taskId = this.getTaskId();
        final Object other$taskId = other.getTaskId();
        if (this$taskId == null ? other$taskId != null : !this$taskId.equals(other$taskId)) return false;
        final Object this$accessId = this.getAccessId();
        final Object other$accessId = other.getAccessId();
        if (this$accessId == null ? other$accessId != null : !this$accessId.equals(other$accessId)) return false;
        final Object this$fileMd5 = this.getFileMd5();
        final Object other$fileMd5 = other.getFileMd5();
        if (this$fileMd5 == null ? other$fileMd5 != null : !this$fileMd5.equals(other$fileMd5)) return false;
        final Object this$fileName = this.getFileName();
        final Object other$fileName = other.getFileName();
        if (this$fileName == null ? other$fileName != null : !this$fileName.equals(other$fileName)) return false;
        final Object this$filePath = this.getFilePath();
        final Object other$filePath = other.getFilePath();
        if (this$filePath == null ? other$filePath != null : !this$filePath.equals(other$filePath)) return false;
        final Object this$parentPath = this.getParentPath();
        final Object other$parentPath = other.getParentPath();
        if (this$parentPath == null ? other$parentPath != null : !this$parentPath.equals(other$parentPath))
            return false;
        final Object this$fileDir = this.getFileDir();
        final Object other$fileDir = other.getFileDir();
        if (this$fileDir == null ? other$fileDir != null : !this$fileDir.equals(other$fileDir)) return false;
        final Object this$clientName = this.getClientName();
        final Object other$clientName = other.getClientName();
        if (this$clientName == null ? other$clientName != null : !this$clientName.equals(other$clientName))
            return false;
        // Goes through the trimming getter, so stored paths "/a " and "/a" count as the same.
        final Object this$externalPath = this.getExternalPath();
        final Object other$externalPath = other.getExternalPath();
        if (this$externalPath == null ? other$externalPath != null : !this$externalPath.equals(other$externalPath))
            return false;
        final Object this$diskSerial = this.getDiskSerial();
        final Object other$diskSerial = other.getDiskSerial();
        if (this$diskSerial == null ? other$diskSerial != null : !this$diskSerial.equals(other$diskSerial))
            return false;
        return true;
    }

    /**
     * Overrides the BaseEntity hook so that any FileUploadTaskEntity, including subclasses, can
     * take part in equals; a subclass adding fields would override it again.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof FileUploadTaskEntity;
    }

    /**
     * Builds the hash from the same fields and the same getters as equals, so equal objects always
     * get equal hashes. Each step multiplies the running result by 59 and adds the next field's
     * value.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $fileSize = this.getFileSize();
        // A long is folded into an int by XOR-ing its high half with its low half: a fileSize of 5
        // gives 5 >>> 32 = 0, then 0 ^ 5 = 5, so the result becomes 1 * 59 + 5 = 64.
        result = result * PRIME + (int) ($fileSize >>> 32 ^ $fileSize);
        // Int fields are added as they are; the default dirId of -1 simply adds -1.
        result = result * PRIME + this.getDirId();
        result = result * PRIME + this.getStatus();
        final long $fileStart = this.getFileStart();
        result = result * PRIME + (int) ($fileStart >>> 32 ^ $fileStart);
        final long $serverEnd = this.getServerEnd();
        result = result * PRIME + (int) ($serverEnd >>> 32 ^ $serverEnd);
        final long $downLen = this.getDownLen();
        result = result * PRIME + (int) ($downLen >>> 32 ^ $downLen);
        result = result * PRIME + this.getChunk();
        result = result * PRIME + this.getChunks();
        result = result * PRIME + this.getCoverFile();
        // A boolean adds 79 for true and 97 for false, so the two states change the hash
        // differently.
        result = result * PRIME + (this.isExternal() ? 79 : 97);
        final Object $fileId = this.getFileId();
        // A null value adds the fixed 43, so null and non-null values still move the hash
        // differently.
        result = result * PRIME + ($fileId == null ? 43 : $fileId.hashCode());
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $TimeStamp = this.getTimeStamp();
        result = result * PRIME + ($TimeStamp == null ? 43 : $TimeStamp.hashCode());
        final Object $dateTaken = this.getDateTaken();
        result = result * PRIME + ($dateTaken == null ? 43 : $dateTaken.hashCode());
        final Object $shareTime = this.getShareTime();
        result = result * PRIME + ($shareTime == null ? 43 : $shareTime.hashCode());
        final Object $dtype = this.getDtype();
        result = result * PRIME + ($dtype == null ? 43 : $dtype.hashCode());
        final Object $actionType = this.getActionType();
        result = result * PRIME + ($actionType == null ? 43 : $actionType.hashCode());
        final Object $isCollect = this.getIsCollect();
        result = result * PRIME + ($isCollect == null ? 43 : $isCollect.hashCode());
        final Object $FSource = this.getFSource();
        result = result * PRIME + ($FSource == null ? 43 : $FSource.hashCode());
        final Object $isPri = this.getIsPri();
        result = result * PRIME + ($isPri == null ? 43 : $isPri.hashCode());
        final Object $isSafeBox = this.getIsSafeBox();
        result = result * PRIME + ($isSafeBox == null ? 43 : $isSafeBox.hashCode());
        final Object $groupId = this.getGroupId();
        result = result * PRIME + ($groupId == null ? 43 : $groupId.hashCode());
        final Object $uploadType = this.getUploadType();
        result = result * PRIME + ($uploadType == null ? 43 : $uploadType.hashCode());
        final Object $taskId = this.getTaskId();
        result = result * PRIME + ($taskId == null ? 43 : $taskId.hashCode());
        final Object $accessId = this.getAccessId();
        result = result * PRIME + ($accessId == null ? 43 : $accessId.hashCode());
        final Object $fileMd5 = this.getFileMd5();
        result = result * PRIME + ($fileMd5 == null ? 43 : $fileMd5.hashCode());
        final Object $fileName = this.getFileName();
        result = result * PRIME + ($fileName == null ? 43 : $fileName.hashCode());
        final Object $filePath = this.getFilePath();
        result = result * PRIME + ($filePath == null ? 43 : $filePath.hashCode());
        final Object $parentPath = this.getParentPath();
        result = result * PRIME + ($parentPath == null ? 43 : $parentPath.hashCode());
        final Object $fileDir = this.getFileDir();
        result = result * PRIME + ($fileDir == null ? 43 : $fileDir.hashCode());
        final Object $clientName = this.getClientName();
        result = result * PRIME + ($clientName == null ? 43 : $clientName.hashCode());
        // Uses the trimmed value, matching equals, so paths that differ only in outer whitespace
        // hash alike.
        final Object $externalPath = this.getExternalPath();
        result = result * PRIME + ($externalPath == null ? 43 : $externalPath.hashCode());
        final Object $diskSerial = this.getDiskSerial();
        result = result * PRIME + ($diskSerial == null ? 43 : $diskSerial.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists every field declared here in declaration order, with externalPath shown trimmed;
        // the labels are "TimeStamp" and "fSource", and accessId and diskSerial are printed in
        // full.
        return "FileUploadTaskEntity(taskId=" + this.getTaskId() + ", accessId=" + this.getAccessId() + ", fileId=" + this.getFileId() + ", userId=" + this.getUserId() + ", fileMd5=" + this.getFileMd5() + ", fileName=" + this.getFileName() + ", filePath=" + this.getFilePath() + ", parentPath=" + this.getParentPath() + ", fileSize=" + this.getFileSize() + ", fileDir=" + this.getFileDir() + ", dirId=" + this.getDirId() + ", status=" + this.getStatus() + ", fileStart=" + this.getFileStart() + ", serverEnd=" + this.getServerEnd() + ", downLen=" + this.getDownLen() + ", chunk=" + this.getChunk() + ", chunks=" + this.getChunks() + ", TimeStamp=" + this.getTimeStamp() + ", dateTaken=" + this.getDateTaken() + ", shareTime=" + this.getShareTime() + ", clientName=" + this.getClientName() + ", dtype=" + this.getDtype() + ", actionType=" + this.getActionType() + ", isCollect=" + this.getIsCollect() + ", fSource=" + this.getFSource() + ", isPri=" + this.getIsPri() + ", coverFile=" + this.getCoverFile() + ", isExternal=" + this.isExternal() + ", externalPath=" + this.getExternalPath() + ", diskSerial=" + this.getDiskSerial() + ", isSafeBox=" + this.getIsSafeBox() + ", groupId=" + this.getGroupId() + ", uploadType=" + this.getUploadType() + ")";
    }
}
