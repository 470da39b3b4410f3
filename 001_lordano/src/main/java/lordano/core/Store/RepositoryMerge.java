package lordano.core.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * This class allows to merge material/filmstack repositories:
 * entries of the source repository that are missing in the target
 * repository are transferred to the target repository.
 */
public class RepositoryMerge {

    // field to select repository type
    public static final int MAT_REPOSITORY = 0;
    public static final int FILM_REPOSITORY = 1;
    private static Category log = Category.getInstance("lordano.utils.RepositoryMerge");

    // add here additional types
    final String[] typeNames = {"material", "filmstack"};

    // holds keys to entries in target repository
    private String[] targetKeys;

    // hold keys of new repository entries
    private ArrayList newKeys;
    // hold type of repository
    private int repositoryType;

    // holds the source store
    private Store sourceStore;


    /**
     * constructor
     *
     * @param type
     */
    public RepositoryMerge(int type) {
        this.repositoryType = type;
        newKeys = new ArrayList();
    }

    public void setType(int type) {
        this.repositoryType = type;

        if(targetKeys !=null){
            targetKeys = null;
        }

        newKeys.clear();
        if(null != sourceStore){
            sourceStore.close();
            sourceStore = null;
        }
    }

    /**
     * @param termName String
     * @param selectedFile File
     */
    public void mergeRepositories(String termName, File selectedFile,ArrayList mergeKeyList) {
        loadTargetKeys(termName);
        ArrayList arr = readSource(selectedFile);
        if(arr != null && !arr.isEmpty())mergeKeyList.addAll(arr);
        transferNewEntries();
    }
    /**
     * @param termName name of the target store
     */
    private void loadTargetKeys(String termName) {
        targetKeys = StoreFactory.getItems(repositoryType,termName);
    }

    public ArrayList readSource(File sourceFile){
     log.debug("Source file= "+sourceFile.getName());
      sourceStore = new ZipStore(sourceFile);

      if (sourceStore.open() != Store.ERR_NONE) {
             Handler.instance().popMessage(
                 new String [] {
                 "Problem opening repository",
                  sourceFile.getPath(),
                 "Repository maybe corrupted"},
                 "Repository problem", "error");

             return null;
         }

      String[] sourceKeys = sourceStore.keys();
      int sLen = sourceKeys.length;

         for (int si = 0; si < sLen; si++) {
             if (!UtilsLeo.matchString(targetKeys, sourceKeys[si])) {
                 // new key is found, mark it for transfer to the target store
                newKeys.add(sourceKeys[si]);
                log.info("marked "+sourceKeys[si]);
             }
         } // done with all source keys
return newKeys;
    }


    /**
    * transfers newly found entries from the source repository
    * into the target repository
    */
   private void transferNewEntries() {
       if (newKeys.isEmpty()){
         Handler.instance().popMessage(
         new String[]{"There is no new entries",
         "In the source repository",
         "No update is necessary"},
         "No new entries", "info");

       }else{
         Iterator keys = newKeys.iterator();
         while (keys.hasNext()) {
         String key = (String)keys.next();
         Object item = sourceStore.getObject(key);
         String comment = sourceStore.getComment(key);
         log.info("getFrom Src= "+key);
         StoreFactory.saveItem(repositoryType,key,item,comment);
         log.info("Add item to target");
    }// while
       } //not empty
   }

public boolean commitChanges(boolean commit){
    if (commit) {
        StoreFactory.commit(repositoryType);
        log.info("commit changes");
    }else {
        StoreFactory.rollback(repositoryType);
        log.info("changes rolledback");
    }
    //close source store
    if(sourceStore.close() == Store.ERR_NONE){
        return true;
    }
    return false;
}

    /**
     * merges the update filmstack repository into the configured filmstack store
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();
        TFPropMgr mgr = TFPropMgr.instance();
        TFProperties prop = mgr.getConfig(null);
        String filmPath = System.getProperty("user.dir") + File.separator +
                          prop.getProperty(TFProperties.FILMSTACK_SOURCE_URL, false).getValue();
        String termName = prop.getProperty(TFProperties.FILMSTACK_SOURCE, false).getValue();

        File defSrcFile = new File(filmPath, "update_flm.zip");
        File sourceFile = Handler.instance().checkFile(defSrcFile,
            "FilmStack Store Selector", "Filmstack Store");
        // This is the filmstack store merge test
        ArrayList mergeBuffer = new ArrayList();

        RepositoryMerge rm = new RepositoryMerge(FILM_REPOSITORY);
        rm.mergeRepositories(termName,sourceFile,mergeBuffer);
        // now commit
      boolean committed =  rm.commitChanges(true);

       log.info("merge completed: "+committed);
    }
}
