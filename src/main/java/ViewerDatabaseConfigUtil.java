import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.elrivik.andersen.patternbook.library.operation.FolioArchive;
import com.elrivik.andersen.patternbook.library.operation.FolioDownload;
import com.elrivik.andersen.patternbook.library.operation.FolioUpdate;
import com.elrivik.andersen.patternbook.library.operation.SectionDownload;
import com.elrivik.andersen.patternbook.library.operation.SectionUpdate;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewRecord;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.OtherFolioPart;
import com.elrivik.andersen.patternbook.model.Section;
import com.elrivik.andersen.patternbook.model.Subscription;

/**
 * The only purpose of this class is to read the ORMLite configuration of our database classes. The
 * configuration/annotations in our classes are written to a text file (ormlite_config.txt) that is distributed with
 * our app. That file allows ORMLite to read/build our configuration at runtime without the need for reflection. The
 * main method in this class is not run by the app, but rather, used from a terminal to generate this config file.
 * This class should be rerun ANY TIME the ORM configuration for our classes changes, otherwise the app will not be
 * using the latest configuration data.
 */
public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

    private static final Class<?>[] CLASSES = new Class[]{
            FolioPreviewRecord.class,
            Folio.class,
            Article.class,
            Section.class,
            OtherFolioPart.class,
            SectionDownload.class,
            FolioDownload.class,
            FolioUpdate.class,
            FolioArchive.class,
            SectionUpdate.class,
            Subscription.class,
    };

    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt", CLASSES);
    }
}
