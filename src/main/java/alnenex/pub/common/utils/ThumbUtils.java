/*
 * Generates medium and small thumbnails for pictures and a frame thumbnail for videos, and records
 * each file's CRC64 checksum and video duration. createThumbAndMd5Task and reGenSmallPic run on
 * the shared thread pool, decrypt a file to a temp copy when needed, and pass a SmallPicGenModel
 * to handleSmallPicTask. That method queues models in waitQueue and lets one dispatch loop start
 * at most two workers, which call createThumb. createThumb picks a medium-image route by format
 * (HEIC, WebP, large files, others) and then builds the small image from the medium one. Shared
 * static state (the queue, the isRunning flag, the permit counter and the in-progress key set) is
 * guarded by queueLock where order matters. Each finished worker submits the file for encryption
 * when it has file info, and deletes its source when flagged.
 */
package alnenex.pub.common.utils;

import cn.hutool.core.img.Img;
import cn.hutool.core.img.ImgUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.google.common.collect.Sets;
import com.luciad.imageio.webp.WebPReadParam;
import com.luciad.imageio.webp.WebPWriteParam;
import com.norlarix.libheif.HeifUtils;

import alnenex.common.GlobalConstants;
import alnenex.common.enums.FileDecoderType;
import alnenex.common.enums.FileType;
import alnenex.common.utils.StringUtils;
import alnenex.pub.common.components.BaseFileInfoUtils;
import alnenex.pub.common.enums.FileCategoryEnums;
import alnenex.pub.decoder.service.TailModelService;
import alnenex.pub.modules.files.common.AsyncFileDelManager;
import alnenex.pub.modules.files.common.DirFileInfoUtils;
import alnenex.pub.modules.files.common.pathback.StorageFilePathBackUtils;
import alnenex.pub.modules.files.dao.FileInfoDao;
import alnenex.pub.modules.files.service.FileDecoderService;
import alnenex.pub.modules.pubfile.common.pathback.PubFilePathBackUtils;
import alnenex.pub.modules.pubfile.dao.PubFileInfoDao;
import alnenex.pub.modules.pubfile.entity.BaseFileInfoEntity;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static cn.hutool.core.util.IdUtil.objectId;
import static alnenex.common.GlobalConstants.GEN_FILEEXTENSION_IOS_HEIC;
import static alnenex.common.GlobalConstants.GEN_FILEEXTENSION_WEBP;
import static alnenex.common.GlobalConstants.GEN_MEDIUM_PIC_WIDTH_1280;
import static alnenex.common.GlobalConstants.GEN_SMALL_PIC_WIDTH_200;
import static alnenex.common.components.IocBeanManager.ioc;
import static alnenex.pub.jobs.ThreadPoolManager.threadPool;

/**
 *
 * 生成文件缩略图
 *
 **/
public class ThumbUtils {
    private final static Logger log = LoggerFactory.getLogger(ThumbUtils.class);

    private ThumbUtils() {
    }

    private static ThumbUtils thumbUtils = new ThumbUtils();


    /**
     * The single instance lets dispatch workers call the instance method createThumb, which reads
     * the instance field SCALE_PIC_FILE_SIZE.
     */
    public static ThumbUtils getInstance() {
        return thumbUtils;
    }

    /**
     * 获取视频缩略图
     *
     * @param inFile 输入文件
     * @param outFile 输出图片
     * @return  是否生成成功
     */
    private static boolean getVideoThumbnail(String inFile, String outFile, Long fileId, FileCategoryEnums fileCategory) {

        // Opens the video, stores its duration, then grabs frames in order up to the chosen index
        // and writes that frame as a JPEG, rotated when the stream has rotate metadata. Returns
        // false when there are zero frames or on any exception; the finally close runs even after
        // stop and release.
        FFmpegFrameGrabber ff = null;
        try {
            ff = FFmpegFrameGrabber.createDefault(inFile);
            ff.start();
            // getLengthInTime is in microseconds, so dividing by 1000 stores milliseconds in both
            // the database row and the path-back record, e.g. 12,500,000 becomes 12500. Other
            // categories update nothing.
            long duration = ff.getLengthInTime();
            switch (fileCategory) {
                case PERSONAL:
                    ioc.get(FileInfoDao.class).updateVideoDuration(fileId, duration / 1000);
                    ioc.get(StorageFilePathBackUtils.class).updateVideoDuring(fileId, duration / 1000);
                    break;
                case PUBLIC:
                    ioc.get(PubFileInfoDao.class).updateVideoDuration(fileId, duration / 1000);
                    ioc.get(PubFilePathBackUtils.class).updateVideoDuring(fileId, duration / 1000);
                    break;
                default:
                    break;
            }
            log.info("method:saveVideoDuration(): 更新视频文件时长--> fileId:{},duration:{} ",fileId, duration);

            // Rotation is applied only when the rotate value has two or more characters, such as
            // 90 or 270. Integer.valueOf throws on non-numeric text, which lands in the catch and
            // returns false.
            String rotate = ff.getVideoMetadata("rotate");
            int ffLength = ff.getLengthInFrames();
            if (0 == ffLength) {
                return false;
            }
            //默认抽取第20帧作为缩略图
            int pos = ffLength > 20 ?  20 : ffLength - 1 ;
            if( 0 == pos ) {
                pos = 1;
            }
            Frame f;
            int i = 0;
            // grabImage runs once per index, so reaching index pos decodes pos+1 frames. Only the
            // frame at index pos is considered; if it has no image, nothing is written and the
            // loop runs to the end.
            while (i < ffLength) {
                f = ff.grabImage();
                if (i == pos && f.image != null) {
                    if (null !=  rotate && rotate.length() > 1) {
                        Integer angle =  Integer.valueOf(rotate);
                        // The unrotated frame goes to a temp file first, because ImgUtil.rotate
                        // reads a file and writes the turned image to outFile. The temp file is
                        // then handed to the async deleter.
                        String tmpPath = getTmpFilePath();
                        doExecuteFrame(f, tmpPath);
                        File imageFile = new File(tmpPath);
                        ImgUtil.rotate(imageFile, angle, new File(outFile));
                        //旋转结束后删除原始文件
                        ioc.get(AsyncFileDelManager.class).submitData(tmpPath);
                    } else {
                        doExecuteFrame(f, outFile);
                    }
                    break;
                }
                i++;
            }
            ff.stop();
            ff.release();
            log.info("生成视频缩略图成功 -->> " + outFile);
            return true;
        } catch (Exception e) {
            log.info("生成视频缩略图异常错误", e);
            return false;
        } finally {
            IoUtil.close(ff);
        }
    }

    private static void doExecuteFrame(Frame f, String targetFilePath) {
        // Converts a JavaCV frame to a BufferedImage and writes it as JPEG. A null frame or image
        // writes nothing, and a write IOException is printed and not rethrown.
        String imageFormat = "jpg";
        if (null == f || null == f.image) {
            return;
        }

        Java2DFrameConverter converter = new Java2DFrameConverter();
        BufferedImage bi = converter.getBufferedImage(f);
        File output = new File(targetFilePath);
        try {
            ImageIO.write(bi, imageFormat, output);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 生成中缩略图
     *
     * @param srcPath  原文件路径
     * @param destPath 目标文件路径
     */
    public static boolean createMediumThumb(String srcPath, String destPath, int gentype) {
        // Returns true once a medium image is produced for the chosen route. gentype 0 is HEIC, 1
        // is WebP, and any other value takes the generic scale-to-WebP route. Exceptions are
        // logged and give false.
        try {
            //若是小于500K，直接返回原图
            if (new File(srcPath).length() < GlobalConstants.GEN_MEDIUM_PIC_SIZE_500K) {
                log.info("method:createMediumThumb(): 图片小于500K，直接使用原图{}", srcPath);
                // Small files skip scaling: decoderFile in DECRYPTION mode writes the source to
                // destPath without resizing, so the medium image is the original.
                FileUtils.decoderFile(srcPath, destPath, FileDecoderType.DECRYPTION, null, null);
                return true;
            }

            Path path = Paths.get(destPath);
            FileUtil.mkParentDirs(destPath);
            //删除已存在的目标文件
            Files.deleteIfExists(path);
            // The EXIF angle is read before dispatch so the WebP routes can turn the output
            // upright; the HEIF conversion call does not receive it.
            Integer angle = getImgRotateAngle(srcPath);
            //处理heic
            if (gentype == 0) {
                // A failed HEIF conversion falls back to generateMedium2Webp.
                boolean isSuccess = HeifUtils.genericMediumForHeif(srcPath, destPath);
                if (!isSuccess) {
                    generateMedium2Webp(srcPath, destPath, angle);
                }
                return isSuccess;
            } else if (gentype == 1) {
                //转码webp
                return generateWebp(srcPath, destPath, false, angle);
            } else {
                log.info("生成中图 1280*1280 -->> " + destPath);
                generateMedium2Webp(srcPath, destPath, angle);
            }
            return true;
        } catch (Exception ex) {
            log.error("生成中图异常出错", ex.getMessage());
            return false;
        }
    }

    /**
     * 转为低质量webp
     * 失败时改用Thumbnails生成
     * @param srcPath
     * @param destPath
     * @throws IOException
     */
    private static void generateMedium2Webp(String srcPath, String destPath, Integer angle) throws IOException {
        // isTrans becomes true only after the WebP, and any rotation, has been written. Otherwise
        // Thumbnailator rebuilds the medium image from the source at quality 0.5.
        boolean isTrans = false;
        ImageWriter writer = null;
        FileImageOutputStream output = null;
        try {
            File file = new File(srcPath);
            BufferedImage image = ImageIO.read(file);

            // Takes the first registered WebP writer. next throws when none is registered, which
            // lands in the catch and triggers the fallback.
            writer = ImageIO.getImageWritersByMIMEType("image/webp").next();
            WebPWriteParam writeParam = new WebPWriteParam(writer.getLocale());
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // The pixels are scaled unrotated and turned by the EXIF angle only after the WebP is
            // written, so width and height stay those of the unrotated image.
            int height = image.getHeight();
            int width = image.getWidth();
            float scale = 1.0f;
            // The longer side is clamped to the bound and the other side is scaled by the same
            // factor: for a bound of 1280, 4000x3000 gives scale 0.32 and 1280x960. Images within
            // the bound keep scale 1 and are written at full size.
            if (width > GEN_MEDIUM_PIC_WIDTH_1280 || height > GEN_MEDIUM_PIC_WIDTH_1280) {
                if (width > height) {
                    scale = GEN_MEDIUM_PIC_WIDTH_1280 * 1.0f / width;
                    width = GEN_MEDIUM_PIC_WIDTH_1280;
                    height = (int) (scale * height);
                } else {
                    scale = GEN_MEDIUM_PIC_WIDTH_1280 * 1.0f / height;
                    height = GEN_MEDIUM_PIC_WIDTH_1280;
                    width = (int) (scale * width);
                }
            }

             BufferedImage resizedImage = null;
            // Only a shrunk image gets a new canvas of the source's type, drawn scaled; otherwise
            // the decoded image itself is written. A custom image type (0) makes the BufferedImage
            // constructor throw, which sends control to the Thumbnailator fallback.
            if (scale < 1) {
                resizedImage = new BufferedImage(width, height, image.getType());
                Graphics graphics = resizedImage.getGraphics();
                graphics.drawImage(image, 0, 0, width, height, null);
                graphics.dispose();
            }
            // With a non-zero angle, the WebP goes to a temp file, is read back and rotated into
            // destPath, and the temp file is queued for async deletion.
            File transFile = new File(angle != 0 ? getTmpFilePath() : destPath);
            output = new FileImageOutputStream(transFile);
            writer.setOutput(output);
            writer.write(null, new IIOImage(resizedImage == null ? image : resizedImage, null, null), writeParam);
            if (angle != 0) {
                BufferedImage read = ImgUtil.read(transFile);
                ImgUtil.rotate(read, angle, new File(destPath));
                read = null;
                ioc.get(AsyncFileDelManager.class).submitData(transFile.getAbsolutePath());
            }
            isTrans = true;
        } catch (Exception e) {
            log.error("转换webp出错", e.getMessage());
        } finally {
            // The writer and stream are released in every case, before the fallback writes
            // destPath.
            if (writer != null) {
                writer.dispose();
            }
            IoUtil.close(output);
        }
        if (!isTrans) {
            // Thumbnailator fits the source within the square bound while keeping the aspect
            // ratio, applies the EXIF angle and writes at quality 0.5. An exception here
            // propagates to createMediumThumb, which returns false.
            Thumbnails.of(srcPath).size(GEN_MEDIUM_PIC_WIDTH_1280, GEN_MEDIUM_PIC_WIDTH_1280).rotate(angle).outputQuality(0.5).toFile(destPath);
        }
    }

    /**
     * Builds a unique path in the temp directory under the default root and creates the directory
     * on first use. objectId gives a fresh name on each call; the file itself is not created here.
     */
    private static String getTmpFilePath() {
        String tmpDir = FileUtils.getDefaultRootDir() + FileUtils.TEMP_FILE_DIR;
        File parentDir = new File(tmpDir);
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        return tmpDir + objectId();
    }

    /**
     *  生成webp格式中缩略图s
     * @param targetFile
     * @param isSmall
     * @param angle
     * @return
     */
    private static boolean generateWebp(String sourceFile, String targetFile, boolean isSmall, Integer angle) {
        // Decodes the first image of a WebP source with filtering bypassed, then fits it in a
        // square box (200 when isSmall, 1280 otherwise) and rotates it by angle. The only caller,
        // createMediumThumb, passes isSmall false. Returns false on any error, including when no
        // WebP reader is registered.
        ImageReader reader = null;
        FileImageInputStream input = null;
        try {
            File webp = new File(sourceFile);
            reader = ImageIO.getImageReadersByMIMEType("image/webp").next();
            WebPReadParam readParam = new WebPReadParam();
            readParam.setBypassFiltering(true);
            input = new FileImageInputStream(webp);
            reader.setInput(input);

            int size = GEN_SMALL_PIC_WIDTH_200;
            if (!isSmall) {
                size = GEN_MEDIUM_PIC_WIDTH_1280;
            } 
            BufferedImage image = reader.read(0, readParam);
            log.info("method:generateWebp(): 生成图片-->size:{}, dest: {}", size, targetFile);
            // size sets a bounding box, so the aspect ratio is kept; a 3000x2000 image fits to
            // about 1280x853.
            Thumbnails.of(image).size(size, size).rotate(angle).toFile(targetFile);
            return true;
        } catch (Exception e) {
            log.error("webp生成中图异常出错", e);
            return false;
        } finally {
            if (reader != null) {
                reader.dispose();
            }
            IoUtil.close(input);
        }
    }

    /**
     * 获取原图的旋转角度
     *
     * @param imgFile
     * @return
     */
    public static Integer getImgRotateAngle(String imgFile) {
        // Maps the EXIF orientation tag to a rotation angle: 6 gives 90, 3 gives 180, 8 gives 270.
        // Any other orientation, a missing tag, a blank path, an absent file or any read error
        // gives 0.
        Integer angel = 0;
        try {
            if (StrUtil.isBlank(imgFile)) {
                return angel;
            }
            File imageFile = new File(imgFile);
            if (!imageFile.exists()) {
                return angel;
            }
            Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
            Directory directory = metadata.getFirstDirectoryOfType(ExifDirectoryBase.class);
            if (directory != null && directory.containsTag(ExifDirectoryBase.TAG_ORIENTATION)) {
                int orientation = directory.getInt(ExifDirectoryBase.TAG_ORIENTATION);
                if (6 == orientation) {
                    angel = 90;
                } else if (3 == orientation) {
                    angel = 180;
                } else if (8 == orientation) {
                    angel = 270;
                }
            }
        } catch (Exception e) {

            log.error("method:getImgRotateAngle():获取图片原始旋转角度异常--> {}", e.getMessage());
        }
        return angel;
    }


    /**
     * 生成小缩略图
     *
     * @param srcPath  原文件路径
     * @param destPath 目标文件路径
     */
    public static boolean createSmallThumb(String srcPath, String destPath) {
        // Deletes any old file at destPath, then fits the source within a 200x200 box, so a
        // 1280x960 medium image gives 200x150. Errors are logged and give false.
        try {
            Path path = Paths.get(destPath);
            FileUtil.mkParentDirs(destPath);
            Files.deleteIfExists(path);
            log.info("生成小图 200*200 -->> " + destPath);
            Thumbnails.of(srcPath).size(GEN_SMALL_PIC_WIDTH_200, GEN_SMALL_PIC_WIDTH_200).toFile(destPath);
            return true;

        } catch (Exception ex) {
            log.error("生成小图异常出错", ex);
            return false;
        }
    }


    /**
     * 生成缩略图 并进行md5计算
     * @param filePath
     * @param fileInfo
     */
    public static void createThumbAndMd5Task(String filePath, BaseFileInfoEntity fileInfo) {
        // The whole job runs on the shared pool, so the caller returns at once. Any exception is
        // logged and ends the job without a retry.
        threadPool.execute(() -> {
            try {
                // The file is opened only to check for a tail model. A file with one is decrypted
                // to a temp path so the checksum and thumbnails read plain content; otherwise the
                // stored file is used directly. raf is closed before hashing either way.
                RandomAccessFile raf = new RandomAccessFile(filePath, "r");
                boolean existsTail = TailModelService.existsTailModel(raf);
                String tmpPath;
                try {
                    if (existsTail) {
                        tmpPath = getTmpFilePath();
                        FileUtils.decoderFile(filePath, tmpPath, FileDecoderType.DECRYPTION, null, null);
                    } else {
                        tmpPath = filePath;
                    }
                } finally {
                    raf.close();
                }
                long startTime = System.currentTimeMillis();
                // The CRC64 checksum is stored in the file_md5 column. The log uses integer
                // division of milliseconds by 1000, so 1500 ms prints 1s.
                String CRC64Val = CRCUtils.checksumBufferedInputStreamBy64(new File(tmpPath));
                long endTime = System.currentTimeMillis();
                log.info("CRC64生成MD5花费：" + (endTime - startTime) / 1000 + "s");

                // Category 0 updates the personal tables and 1 the public ones, each in the
                // database and in the path-back record keyed by disk key. Other values only log,
                // and the thumbnail or encryption step still follows.
                switch (fileInfo.getFileCategory()) {
                    case 0:
                        ioc.get(FileInfoDao.class).updateProperties(Chain.make("file_md5", CRC64Val), Cnd.where("id", "=", fileInfo.getId()));
                        ioc.get(StorageFilePathBackUtils.class).updateMd5(fileInfo.getId(), fileInfo.getDiskKey(), CRC64Val);
                        break;
                    case 1:
                        ioc.get(PubFileInfoDao.class).updateProperties(Chain.make("file_md5", CRC64Val), Cnd.where("id", "=", fileInfo.getId()));
                        ioc.get(PubFilePathBackUtils.class).updateMd5(fileInfo.getId(), fileInfo.getDiskKey(), CRC64Val);
                        break;
                    default:
                        log.error("method:createThumbAndMd5Task(): 文件类型错误：{}", fileInfo.getFileCategory());
                        break;
                }

                //生成缩略图
                if (FileType.PIC.getType() == fileInfo.getFileType() || fileInfo.getFileType() == FileType.VIDEO.getType()) {
                    // Pictures and videos are queued for thumbnails, and encryption is submitted
                    // after generation. Other types are submitted for encryption right away. A
                    // decrypted temp copy is deleted after generation, or at once for other types.
                    SmallPicGenModel model = new SmallPicGenModel(tmpPath, fileInfo.getId(), fileInfo.getFileType(), fileInfo,true);
                    // The five-argument constructor leaves needDelSrc false, so this setter is
                    // what makes the worker remove a temp copy. With no tail, tmpPath is the
                    // stored file and the false flag keeps it.
                    model.setNeedDelSrc(existsTail);
                    handleSmallPicTask(model);
                } else {
                    if (existsTail) {
                        FileUtils.delQuietly(tmpPath);
                    }
                    //不需要创建缩略图的则直接转码文件
                    ioc.get(FileDecoderService.class).submitFileEncodeTask(fileInfo, FileDecoderType.ENCRYPTION);
                }
            } catch (Exception e) {
                log.error("处理缩略图异常出错", e);
            }
        });
    }

    /**
     * 补生成缩略图
     *
     * @param fileId
     * @param fileCategory
     */
    public static void reGenSmallPic(Long fileId, Integer fileCategory) {
        // Re-queues thumbnail generation for an existing file, skipping it when it is already
        // queued or in progress; a queued one is moved to the front. The stored file is decrypted
        // to a fresh temp path, which the worker deletes afterwards because needDelSrc is true. If
        // decryption fails, the temp path is deleted here and nothing is queued.
        threadPool.execute(()->{
            if (isGenSmallPic(fileId,fileCategory)) {
                return;
            }
            String srcPath;
            DirFileInfoUtils dirFileInfoUtils = ioc.get(DirFileInfoUtils.class);
            // A missing row ends the job with only a log line.
            BaseFileInfoEntity fileInfo =  ioc.get(BaseFileInfoUtils.class).selectById(fileId,FileCategoryEnums.getCategory(fileCategory));
            if(fileInfo == null){
                log.error("method:reGenSmallPic(): 文件不存在--> {}",fileId);
                return ;
            }
            srcPath = dirFileInfoUtils.getAbsolutePath(fileInfo);
            String tmpPath = null;
            boolean isSuccess = false;
            try {
                tmpPath = getTmpFilePath();
                FileUtils.decoderFile(srcPath, tmpPath, FileDecoderType.DECRYPTION, null, null);
                isSuccess = true;
            } catch (Exception e) {
                log.error("method:reGenSmallPic(): 重新生成缩略图错误-->{}", e.getMessage());
            }

            if (isSuccess) {
                // This constructor sets needDelSrc rather than needEncode. Because fileInfo is
                // non-null here, the worker also submits encryption after generation.
                handleSmallPicTask(new SmallPicGenModel(tmpPath, fileId, fileInfo.getFileType(),true, fileInfo));
            } else {
                FileUtils.delQuietly(tmpPath);
            }

        });
    }

    /**
     * True while a dispatch loop runs. It is set and cleared under queueLock, except for the reset
     * in the catch at the end of handleSmallPicTask.
     */
    private volatile static boolean isRunning  = false;

    /**
     * Pending jobs. Equality uses only fileId and fileCategory, so contains finds a duplicate
     * request even when its source path differs.
     */
    private static ConcurrentLinkedDeque<SmallPicGenModel> waitQueue = new ConcurrentLinkedDeque<>();

    /**
     * Free worker permits. It starts at 2, so at most two createThumb jobs run at once.
     */
    private static AtomicInteger genThreadNum = new AtomicInteger(2);

    /**
     * Serializes enqueueing, the empty check that ends the loop, worker polling and the reordering
     * in isGenSmallPic.
     */
    private static ReentrantLock queueLock = new ReentrantLock();

    /**
     * Keys in the form fileId_fileCategory, e.g. 42_1, for jobs a worker has taken off the queue
     * and not yet finished.
     */
    private static Set<String> handingFileIdSet = Sets.newConcurrentHashSet();

    /**
     * Returns true when the file is already being generated or is waiting. In the waiting case it
     * moves that model to the head of the queue, so a repeated request is served next. The probe
     * model holds only fileId and fileCategory, because equals compares only these.
     */
    public static boolean isGenSmallPic(Long fileId, Integer fileCategory) {
        SmallPicGenModel newModel = new SmallPicGenModel();
        newModel.setFileId(fileId);
        newModel.setFileCategory(fileCategory);
        if(handingFileIdSet.contains(fileId +"_"+fileCategory) || waitQueue.contains(newModel)) {
            if(waitQueue.contains(newModel)) {
                queueLock.lock();
                try{
                    log.info("method:handleSmallPicTask(): 生成缩略图任务以存在--> fildId:{}", fileId);
                    // The search is repeated under the lock because a worker may have polled the
                    // model since the unlocked contains check. In that case nothing is moved and
                    // true is still returned.
                    Optional<SmallPicGenModel> op = waitQueue.stream().filter(e -> e.getFileId().equals(fileId) && e.getFileCategory().equals(fileCategory)).findFirst();
                    if (op.isPresent()) {
                        SmallPicGenModel model = op.get();
                        waitQueue.remove(model);
                        waitQueue.addFirst(model);
                    }
                } catch (Exception e) {
                    log.error("method:handleSmallPicTask(): 处理生成缩略图先后顺序错误-->{}", e);
                }finally {
                    queueLock.unlock();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 生成缩略图任务
     *
     * @param genModel
     */
    public static void handleSmallPicTask(SmallPicGenModel genModel) {
        DirFileInfoUtils dirFileInfoUtils = ioc.get(DirFileInfoUtils.class);

        // A request that is already queued or running is not added again; isGenSmallPic only moves
        // it forward.
        if (isGenSmallPic(genModel.getFileId(),genModel.fileCategory)) {
            return ;
        }
        queueLock.lock();
        try {
            // Appending to the tail keeps arrival order, while isGenSmallPic can move a repeated
            // model to the head.
            waitQueue.addLast(genModel);
            if(!isRunning) {
                isRunning = true;
            } else {
                return;
            }
        } catch (Exception e) {
            log.error("method:handleSmallPicTask(): 添加队列任务异常--> {}", e);
        } finally {
            queueLock.unlock();
        }

        try {
            // Only the thread that flips isRunning from false runs this dispatch loop. Any other
            // caller just enqueues and returns, relying on that loop to drain the queue. The loop
            // polls every 10 ms until the queue is empty. The flag is flipped with the enqueue, and
            // cleared with the empty check, under queueLock, so no task is left without a loop.
            while (true) {
                queueLock.lock();
                try {
                    if (waitQueue.size() == 0) {
                        isRunning = false;
                        break;
                    }
                } finally {
                    queueLock.unlock();
                }
                // genThreadNum caps concurrent thumbnail workers at 2. A permit is taken here and
                // given back in the worker's finally block, or at once if the queue is already empty.
                if (genThreadNum.get() > 0) {
                    genThreadNum.getAndDecrement();
                    threadPool.execute(()->{
                            SmallPicGenModel e;
                            queueLock.lock();
                            try {
                                // pollFirst can return null because the loop may dispatch a second
                                // worker before the first has removed the last item. The permit is
                                // then returned and the worker exits.
                                e = waitQueue.pollFirst();
                                if(e == null) {
                                    genThreadNum.incrementAndGet();
                                    return;
                                }
                                handingFileIdSet.add(e.getFileId() +"_"+e.getFileCategory());
                            } finally {
                                queueLock.unlock();
                            }
                            try {
                                // When the source path no longer exists, it is rebuilt by
                                // decrypting the stored file to the same path. If the stored file
                                // is missing, the worker returns, and the finally block still
                                // frees the key and the permit.
                                if (!FileUtil.exist(e.getSrcPath())) { //不存在则进行初始化 解密
                                    String filePath = dirFileInfoUtils.getAbsolutePath(e.getFileInfo());
                                    if (!new File(filePath).exists()) {
                                        log.error("method:handleSmallPicTask(): 原文件不存在，生成缩略图失败：fileId:", e.getFileId());
                                        return;
                                    }
                                    FileUtils.decoderFile(filePath, e.getSrcPath(), FileDecoderType.DECRYPTION, null, null, null);
                                }
                                // The file name from fileInfo decides HEIC or WebP handling in
                                // createThumb.
                                getInstance().createThumb(e.getSrcPath(), e.getFileId(), e.getFileType(), e.getFileInfo()!=null? e.getFileInfo().getName():null, e.getFileCategory());
                            } finally {
                                // Runs after success, failure or the early return. It frees the
                                // key and the permit first, then submits encryption when fileInfo
                                // is present, and deletes the source only when flagged, so a
                                // stored file used directly is kept.
                                handingFileIdSet.remove(e.getFileId() +"_"+e.getFileCategory());
                                genThreadNum.incrementAndGet();

                                if (e.getFileInfo() != null) {
                                    // 生成缩略图后进行文件加密处理
                                    ioc.get(FileDecoderService.class).submitFileEncodeTask(e.getFileInfo(), FileDecoderType.ENCRYPTION);
                                }
                                if (e.isNeedDelSrc()) {
                                    FileUtils.delQuietly(e.getSrcPath());
                                }
                                // Asks the JVM to collect the large decoded image buffers; the
                                // call is only a hint.
                                System.gc();
                            }
                        });
                }
                // The loop sleeps 10 ms on each pass, including when both permits are in use, so
                // it waits for free permits and a draining queue by polling.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            log.error("method:handleSmallPicTask(): {}", e);
            // On an unexpected error the flag is cleared outside the lock, so the next caller can
            // start a new loop for any models left queued.
            isRunning = false;
        }
    
    }

    /**
     * 缩图文件大小限制
     */
    int SCALE_PIC_FILE_SIZE = 5 * 1024 * 1024;

    /**
     * Writes the medium and then the small image for pictures, or the frame thumbnail for videos,
     * to paths from DirFileInfoUtils. Other types do nothing, and errors are logged, not rethrown.
     */
    private void createThumb(String filePath, Long fileId, Integer fileType, String originFileName, Integer fileCategory) {
        try {
            log.info("生成缩略图，文件路径 :{}", filePath);
            DirFileInfoUtils dirFileInfoUtils = ioc.get(DirFileInfoUtils.class);
            //处理图片
            if (fileType == FileType.PIC.getType()) {
                File file = new File(filePath);

                String mediumPath = dirFileInfoUtils.getMediumPicPath(fileId, fileCategory);
                FileUtils.initDirIfNotExist(FileUtil.getParent(mediumPath, 1));
                // -1 means neither HEIC nor WebP by extension; HEIC is tested first.
                int  genType = -1;
                boolean isHeif = StringUtils.equalFileExtension(originFileName, GEN_FILEEXTENSION_IOS_HEIC);
                if (isHeif) {
                    genType = 0;
                } else {
                    boolean isWebp = StringUtils.equalFileExtension(originFileName, GEN_FILEEXTENSION_WEBP);
                    if (isWebp) {
                        genType = 1;
                    }
                }

                //若是大于5M直接使用hutool 处理
                if (file.length() > SCALE_PIC_FILE_SIZE && genType == -1) {
                    // Files over 5 MiB (5,242,880 bytes) that are neither HEIC nor WebP are scaled
                    // by hutool so the longer side matches the medium bound. With a bound of 1280,
                    // a 6000x4000 photo gets scale about 0.2133 and becomes about 1280x853.
                    Img from = Img.from(FileUtil.file(filePath));
                    BufferedImage image = (BufferedImage)from.getImg();
                    int height = image.getHeight();
                    int width = image.getWidth();
                    int stand = height > width ? height : width;
                    float scale = (float)GEN_MEDIUM_PIC_WIDTH_1280/stand;
                    from.scale(scale).write(FileUtil.file(mediumPath));
                }else if (createMediumThumb(filePath, mediumPath, genType)) {
                    log.info(" 异步生成中缩略图完成");
                }

                String smallPath = dirFileInfoUtils.getSmallPicPath(fileId, fileCategory);
                log.info("生成缩略图:" + smallPath);
                FileUtils.initDirIfNotExist(FileUtil.getParent(smallPath, 1));
                //如果中图已生成 则使用中图 压缩小图 否则使用原图
                String srcPath = new File(mediumPath).exists() ? mediumPath : filePath;
                // Reads the medium image when it exists, else the source. createSmallThumb applies
                // no rotation itself, so the small image's orientation comes from whichever file
                // it reads.
                if (createSmallThumb(srcPath, smallPath)) {
                    log.info(" 异步生成小缩略图完成");
                }

            }
            //视频处理
            if (fileType == FileType.VIDEO.getType()) {
                // Videos get only a small thumbnail, written at the small picture path;
                // getVideoThumbnail also stores the duration.
                String imagePath =  dirFileInfoUtils.getSmallPicPath(fileId, fileCategory);
                FileUtils.initDirIfNotExist(FileUtil.getParent(imagePath, 1));
                log.info("生成视频缩略图路径 -->> " + imagePath);
                if (getVideoThumbnail(filePath, imagePath, fileId, FileCategoryEnums.getCategory(fileCategory))) {
                    log.info(" 异步生成视频缩略图");
                }
            }
        } catch (Exception e) {
            log.error("异常出错 -->>复制原图" + e);
        }
    }


    /**
     * One thumbnail job: where to read the source, which file and category it belongs to, and
     * whether the worker must delete the source afterwards.
     */
    static class SmallPicGenModel {
        /**
         * 源文件路径
         */
        private String srcPath;
        private Long fileId;
        /**
         * 文件类型
         */
        private Integer fileType;

        /***分区类型**/
        private Integer fileCategory;

        private BaseFileInfoEntity fileInfo;
        /***是否需要删除源文件***/
        private boolean needDelSrc = false;

        private boolean needEncode = false;


        public SmallPicGenModel() {
        }

        /**
         * Used for new uploads. It sets needEncode, leaves needDelSrc false, and takes the
         * category from fileInfo, which must be non-null.
         */
        public SmallPicGenModel(String srcPath, Long fileId, Integer fileType, BaseFileInfoEntity fileInfo, boolean needEncode) {
            this.srcPath = srcPath;
            this.fileId = fileId;
            this.fileType = fileType;
            this.fileInfo = fileInfo;
            this.needEncode = needEncode;
            fileCategory = fileInfo.getFileCategory();
        }

        /**
         * Used for regeneration. It sets needDelSrc instead of needEncode and reads the category
         * from fileInfo, which must be non-null.
         */
        public SmallPicGenModel(String srcPath, Long fileId, Integer fileType, boolean needDelSrc, BaseFileInfoEntity fileInfo) {
            this.srcPath = srcPath;
            this.fileId = fileId;
            this.fileType = fileType;
            this.needDelSrc = needDelSrc;
            this.fileInfo = fileInfo;
            this.fileCategory = fileInfo.getFileCategory();
        }

        @Override
        public boolean equals(Object obj) {
            SmallPicGenModel other = (SmallPicGenModel)obj;
            return getFileId().equals(other.getFileId()) && Objects.equals(this.fileCategory, other.getFileCategory());
        }

        public String getSrcPath() {
            return this.srcPath;
        }

        public Long getFileId() {
            return this.fileId;
        }

        public Integer getFileType() {
            return this.fileType;
        }

        public Integer getFileCategory() {
            return this.fileCategory;
        }

        public BaseFileInfoEntity getFileInfo() {
            return this.fileInfo;
        }

        public boolean isNeedDelSrc() {
            return this.needDelSrc;
        }

        public boolean isNeedEncode() {
            return this.needEncode;
        }

        public void setSrcPath(String srcPath) {
            this.srcPath = srcPath;
        }

        public void setFileId(Long fileId) {
            this.fileId = fileId;
        }

        public void setFileType(Integer fileType) {
            this.fileType = fileType;
        }

        public void setFileCategory(Integer fileCategory) {
            this.fileCategory = fileCategory;
        }

        public void setFileInfo(BaseFileInfoEntity fileInfo) {
            this.fileInfo = fileInfo;
        }

        public void setNeedDelSrc(boolean needDelSrc) {
            this.needDelSrc = needDelSrc;
        }

        public void setNeedEncode(boolean needEncode) {
            this.needEncode = needEncode;
        }

        @Override
        public String toString() {
            return "ThumbUtils.SmallPicGenModel(srcPath=" + this.getSrcPath() + ", fileId=" + this.getFileId() + ", fileType=" + this.getFileType() + ", fileCategory=" + this.getFileCategory() + ", fileInfo=" + this.getFileInfo() + ", needDelSrc=" + this.isNeedDelSrc() + ", needEncode=" + this.isNeedEncode() + ")";
        }
    }
}
