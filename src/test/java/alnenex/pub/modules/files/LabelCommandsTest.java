/*
 * Runs the label commands end to end through one bound owner phone, against files uploaded once in
 * start(). The single test creates, renames, links, lists, searches, unlinks, moves and deletes
 * labels in a fixed order, so each assertion depends on the label and file state left by the steps
 * before it. upload() writes random-pixel JPEGs and finds their ids by listing the disk root.
 * names() reduces a JSON list to a sorted string of one field, so checks ignore the server's
 * order. A second, non-owner phone shows that its unlink and move calls do not change the owner's
 * labels.
 */
package alnenex.pub.modules.files;

import static alnenex.Phone.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import alnenex.Phone;
import alnenex.TestBox;
import alnenex.common.result.code.ResultCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Labels (LabelCommand) on uploaded files, as a phone sends them. */
class LabelCommandsTest {

    /**
     * The owner phone, bound once in start() and used by every call in the test.
     */
    static Phone owner;

    /**
     * Ids of the uploaded files in upload order, so index 0 is lb0.jpg, 1 is lb1.jpg and 2 is
     * lb2.jpg.
     */
    static List<Long> files;

    @BeforeAll
    static void start() throws Exception {
        // The box has to be serving before any phone binds, because every later call goes to it.
        TestBox.serve();
        // Binds with the owner flag set; the labels created below belong to this phone.
        owner = Phone.bound("owner-label", true);
        // Three files, lb0.jpg to lb2.jpg, which the assertions later name directly.
        files = upload(owner, "lb", 3);
    }


    /** Uploads count small JPEGs (prefix0.jpg...) to the root of the phone's first disk; their ids in that order. */
    static List<Long> upload(Phone p, String prefix, int count) throws Exception {
        String disk = p.firstDisk();
        // Seeding with the prefix's hash makes a given prefix produce the same pixels on every
        // run.
        Random random = new Random(prefix.hashCode());
        List<Long> ids = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            // Walks all 3072 pixels row by row: x is i % 64 and y is i / 64, so i = 130 sets pixel
            // (2, 2).
            for (int i = 0; i < 64 * 48; i++) {
                image.setRGB(i % 64, i / 64, random.nextInt(0xffffff));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            // Parent id 0 is the disk root, the same folder that getDirPath lists below with
            // fileId 0.
            ok(p.upload(disk, 0, prefix + n + ".jpg", out.toByteArray()));
            // Lists up to 100 root entries and picks the new file by its exact name.
            JSONArray list = ok(p.call("getDirPath", new JSONObject().put("fileId", 0).put("diskSerial", disk).put("pageNo", 1)
                    .put("pageSize", 100))).getJSONArray("listPath");
            // Every entry with the name is added, so a name listed twice adds two ids and trips
            // the count check below.
            for (int i = 0; i < list.length(); i++) {
                if ((prefix + n + ".jpg").equals(list.getJSONObject(i).getString("name"))) {
                    ids.add(list.getJSONObject(i).getLong("id"));
                }
            }
        }
        // Fails when an upload is not listed, or when one of its names appears more than once.
        assertEquals(count, ids.size());
        return ids;
    }

    static String names(JSONArray list, String key) {
        // JSONArray.toList turns each object into a Map. String.valueOf turns numbers into text
        // before sorting, so file counts 3 and 1 give "[1, 3]".
        return list.toList().stream().map(e -> String.valueOf(((java.util.Map<?, ?>) e).get(key))).sorted().toList().toString();
    }

    static JSONArray ids(Object... ids) {
        // Wraps the arguments as a JSON array, for example ids(a, b) for the fileIds field.
        return new JSONArray(List.of(ids));
    }

    JSONArray labels(String keyValue) throws Exception {
        // Reads only the first page of 20. With org.json, put with a null value removes the key,
        // so labels(null) sends no keyValue filter.
        return ok(owner.call("getLabelList2", new JSONObject().put("pageNo", 1).put("pageSize", 20).put("keyValue", keyValue))).getJSONArray("Labels");
    }

    JSONObject labelFiles(long labelId) throws Exception {
        // Reads only the first page, with no pageSize sent.
        return ok(owner.call("getFilePathForLabel2", new JSONObject().put("labelId", labelId).put("pageNo", 1)));
    }

    @Test
    void labelsOnFiles() throws Exception {
        long a = files.get(0), b = files.get(1), c = files.get(2);
        long trip = ok(owner.call("createLabel", new JSONObject().put("name", "trip"))).getLong("labelId");
        long home = ok(owner.call("createLabel", new JSONObject().put("name", "home"))).getLong("labelId");
        // A second label named trip is refused with LABEL_EXISTED, and an empty name with
        // PARAM_ERROR.
        assertEquals(ResultCode.LABEL_EXISTED.getCode(), owner.call("createLabel", new JSONObject().put("name", "trip")).getInt("code"));
        assertEquals(ResultCode.PARAM_ERROR.getCode(), owner.call("createLabel", new JSONObject().put("name", "")).getInt("code"));
        // toHome is reused: renaming to the existing name home fails, then the same object, with
        // newName replaced, renames trip to travel.
        JSONObject toHome = new JSONObject().put("labelId", trip).put("newName", "home");
        assertEquals(ResultCode.LABEL_EXISTED.getCode(), owner.call("updateLabel", toHome).getInt("code"));
        ok(owner.call("updateLabel", toHome.put("newName", "travel")));

        // relateLabel2 links one label to many files. relateLabel3 links many labels to many
        // files, and its reply lists the label names.
        ok(owner.call("relateLabel2", new JSONObject().put("labelId", trip).put("fileIds", ids(a, b))));
        JSONObject three = ok(owner.call("relateLabel3", new JSONObject().put("labelIds", ids(trip, home)).put("fileIds", ids(c))));
        assertEquals("[home, travel]", three.getJSONArray("labelName").toList().stream().sorted().toList().toString());
        // Leaving out fileIds gives PARAM_ERROR.
        assertEquals(ResultCode.PARAM_ERROR.getCode(), owner.call("relateLabel2", new JSONObject().put("labelId", trip)).getInt("code"));

        JSONArray all = labels(null);
        assertEquals("[home, travel]", names(all, "name"));
        // travel holds a, b and c, so its count is 3. home holds only c, so its count is 1.
        assertEquals("[1, 3]", names(all, "fileNum"));
        // The search text rav matches part of travel only.
        assertEquals("[travel]", names(ok(owner.call("findLabel", new JSONObject().put("pageNo", 1).put("pageSize", 20)
                .put("keyValue", "rav"))).getJSONArray("Labels"), "name"));
        JSONObject inTrip = labelFiles(trip);
        assertEquals("[lb0.jpg, lb1.jpg, lb2.jpg]", names(inTrip.getJSONArray("listPath"), "name"));
        // The ower field of a listed file holds the owner's accessId.
        assertEquals(owner.accessId, inTrip.getJSONArray("listPath").getJSONObject(0).getString("ower"));
        // Searches within one label: lb1 matches lb1.jpg only.
        JSONObject found = ok(owner.call("findLabelFile", new JSONObject().put("labelId", trip).put("pageNo", 1).put("pageSize", 10)
                .put("keyValue", "lb1")));
        assertEquals("[lb1.jpg]", names(found.getJSONArray("listPath"), "name"));
        // A member phone. Its two unlink calls still return success, yet c keeps both labels
        // afterwards.
        Phone other = Phone.bound("other-label", false);
        ok(other.call("delRelateLabel3", new JSONObject().put("fileIds", ids(c))));
        ok(other.call("delRelateLabel2", new JSONObject().put("labelId", home).put("fileIds", ids(c))));
        assertEquals("[home, travel]", names(ok(owner.call("getLabelListForFileId", new JSONObject().put("fileId", c)))
                .getJSONArray("Labels"), "name"));

        // After a is removed from travel, only b and c stay under it.
        ok(owner.call("delRelateLabel2", new JSONObject().put("labelId", trip).put("fileIds", ids(a))));
        assertEquals("[lb1.jpg, lb2.jpg]", names(labelFiles(trip).getJSONArray("listPath"), "name"));
        // Called with only fileIds, this clears every label on c. home becomes empty, because c
        // was its only file.
        ok(owner.call("delRelateLabel3", new JSONObject().put("fileIds", ids(c))));
        assertEquals("[]", names(ok(owner.call("getLabelListForFileId", new JSONObject().put("fileId", c))).getJSONArray("Labels"), "name"));
        assertEquals(0, labelFiles(home).getJSONArray("listPath").length());

        // deleteLabel takes a list of ids and reports isDelete 1 for each label it removed.
        JSONObject deleted = ok(owner.call("deleteLabel", new JSONObject().put("labelIds", ids(trip))));
        assertEquals(1, deleted.getJSONArray("deleteLabels").getJSONObject(0).getInt("isDelete"));
        assertEquals("[home]", names(labels(null), "name"));
        // Deleting travel also removes it from b, which had no other label.
        assertEquals("[]", names(ok(owner.call("getLabelListForFileId", new JSONObject().put("fileId", b))).getJSONArray("Labels"), "name"));
        // Leaving out labelIds gives PARAM_ERROR.
        assertEquals(ResultCode.PARAM_ERROR.getCode(), owner.call("deleteLabel", new JSONObject()).getInt("code"));

        // moving a file from one label to another
        long work = ok(owner.call("createLabel", new JSONObject().put("name", "work"))).getLong("labelId");
        // Puts a back under home so that it can be moved from there.
        ok(owner.call("relateLabel2", new JSONObject().put("labelId", home).put("fileIds", ids(a))));
        long theirs = ok(other.call("createLabel", new JSONObject().put("name", "theirs"))).getLong("labelId");
        // The member tries to move the owner's file to the member's own label. The final check
        // shows a did not end up under theirs.
        ok(other.call("moveRelateLabel2", new JSONObject().put("oldLabelId", home).put("newLabelId", theirs).put("fileIds", ids(a))));
        ok(owner.call("moveRelateLabel2", new JSONObject().put("oldLabelId", home).put("newLabelId", work).put("fileIds", ids(a))));
        // After the owner's move, a is under work only and no longer under home.
        assertEquals("[work]", names(ok(owner.call("getLabelListForFileId", new JSONObject().put("fileId", a))).getJSONArray("Labels"), "name"));
    }
}
