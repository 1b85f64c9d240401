package llc.planeenglish.planeenglish.Data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Process-wide singleton that reads text files and assets.
 */
public class TextFileReader {
    private final String logTag = "FileReader";

    private Context context;
    private static TextFileReader instance;


    private TextFileReader(Context c) {
        context = c;
    }

    public static TextFileReader getInstance(Context c) {
        if (instance == null) {
            synchronized (TextFileReader.class) {
                if (instance == null) {
                    // Keeps the application context, which outlives any single activity.
                    instance = new TextFileReader(c.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Retrive all files at some specified directory and return them as a string.
     * Files are seperated based on their location in the current directory
     *
     * @param directory String containing the filename of the folder
     * @return A map from each file's absolute path to the text of that file.
     * Files are read in the alphabetical order of their names.
     */
    public HashMap readDirectoryFiles(String directory) {
        HashMap fileContentMap = new HashMap<String, String>();

        try {
            File targetLocation = new File(directory);
            File targetFolder = targetLocation;
            File[] listFile = null;

            listFile = targetFolder.listFiles();
            // A missing or unreadable directory makes listFiles return null, and the result is
            // then an empty map.
            if (listFile != null && listFile.length > 0) {
                Arrays.sort(listFile);
                for (File f : listFile) {
                    // Hidden dot-files and subdirectories are skipped. A file that fails to read
                    // is logged and left out.
                    if (f.getName().charAt(0) != '.' && !f.isDirectory()) {
                        //  Attempt to read the file as text, if successful add it to the
                        //  list, if not print the error and continue.
                        try {
                            fileContentMap.put(f.getAbsolutePath(), readFile(f));

                        } catch (Exception e) {
                            AppLogger.log(logTag, String.format("Error parsing %s", f));
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileContentMap;
    }

    /**
     * Joins lines with "\n" and drops the final newline, so "a\nb\n" becomes "a\nb". On error it
     * returns whatever was read so far, which may be "".
     */
    public String readFile(File f){
        StringBuilder text = new StringBuilder();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bReader = null;

        try {
            //  Read a single file into a single string.
            fis = new FileInputStream(f);
            // No charset is given, so the platform default is used.
            isr = new InputStreamReader(fis);
            bReader = new BufferedReader(isr);

            String line;
            while ((line = bReader.readLine()) != null) {
                try {
                    text.append(line);
                    text.append("\n");
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            if (f != null) {
                AppLogger.log(logTag, String.format("Error reading file '%s': %s", f.getAbsolutePath(), e.getMessage()));
            } else {
                e.printStackTrace();
            }
        } finally {
            // Each close has its own try block, so a stream left null by a failed open is skipped
            // without hiding the other closes.
            try {
                fis.close();
            } catch (Exception ignored) {
            }
            try {
                isr.close();
            } catch (Exception ignored) {
            }
            try {
                bReader.close();
            } catch (Exception ignored) {
            }
        }

        // Strip off the trailing newline
        if (text.length() > 0)
            if (text.charAt(text.length() - 1) == '\n')
                text.setLength(text.length() - 1);
        return text.toString();
    }

    public String readFileByPath(String  fName){
        return readFile(new File((fName)));
    }

    /**
     * Reads as UTF-8 but joins lines with no separator, so "a\nb" becomes "ab".
     */
    public String readAsset(String fName) {
        StringBuilder text = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fName), "UTF-8"));

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                try {
                    text.append(mLine);
                }catch(Exception ignored){}
            }
        } catch (Exception e) {
            AppLogger.log(logTag, String.format("Error reading asset file '%s': %s", fName, e.getMessage()));
        } finally {
            try{reader.close(); }catch(Exception ignored){}
        }

        return text.toString();
    }


    /**
     * Returns null when the path is not a readable directory.
     */
    public File[] listFiles(String targetPath){
        return new File(targetPath).listFiles();

    }


    /**
     * Retrive all files at some specified directory and return them as a string.
     * Files are seperated based on their location in the current directory
     *
     * @param directory_ String containing the filename of the folder
     * @return An array list of HashMaps, where each hash map contains all files
     * from a single directory. The list elements are ordered to
     * correspond to the alphabetical order of the of files/folders.
     */
    public ArrayList readDirectoryMaps(String directory_) {
        ArrayList fileContentList = new ArrayList<HashMap<String, String>>();
        HashMap fileContentMap;

        File targetFolder = new File(directory_);
        File[] listFiles = targetFolder.listFiles();
        try {
            // Arrays.sort throws NullPointerException when listFiles returned null. That case is
            // logged, and the null check below then skips the loop.
            Arrays.sort(listFiles);
        } catch (NullPointerException ignored) {
            AppLogger.log("FileReader", String.format("No files in directory %s", directory_));
        }

        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.getName().charAt(0) != '.') {
                    //  Create a file HashMap for the current directory and open the file.
                    fileContentMap = new HashMap<String, String>();
                    if (!file.isDirectory()) {
                        //  Add the final string to the text HashMap;
                        String temp = readFile(file);
                        if (temp != null && !temp.isEmpty())
                            fileContentMap.put(file.getAbsolutePath(), temp);

                    } else {

                        // Only direct children are read, hidden files included. A child directory
                        // or empty file yields "", which is not stored.
                        for (File f : file.listFiles()) {
                            try {
                                String itemText = readFile(f);
                                if (itemText!=null && !itemText.isEmpty())
                                    fileContentMap.put(f.getAbsolutePath(), itemText);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    //  Add the map to the actual file list.
                    fileContentList.add(fileContentMap);
                }
            }
        }
        return fileContentList;
    }
}
