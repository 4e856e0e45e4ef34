/*
 * Stores a list of strings in an app-private file as one comma-joined line and reads it back by
 * splitting on commas. Each write replaces the file's content. A read returns an empty list when
 * the file is missing, unreadable or empty. The format has no escaping, so a string that contains
 * a comma comes back as several strings.
 */
package com.tellaza.lighthouse.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class StringArraySerializer {
    public static boolean fileExists(String fileName, Context context) {
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = context.getFileStreamPath(fileName);
        return file.exists();
    }

    /**
     * ["a","b","c"] is written as "a,b,c", and an empty list leaves an empty file.
     */
    public static void writeStringArrayToFile(ArrayList<String> strings, String fileName, Context context) {
        String serializedString = "";
        if(strings.size() > 0) {
            if(strings.size() > 1) {
                for(int i = 0; i < strings.size() - 1; i++) {
                    serializedString += strings.get(i) + ",";
                }
            }
            serializedString += strings.get(strings.size() - 1);
        }

        try {
            // MODE_PRIVATE overwrites any existing file rather than appending to it.
            FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(serializedString.getBytes());
            outputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing file throws FileNotFoundException, an IOException, which is caught, so an empty
     * list is returned.
     */
    public static ArrayList<String> readStringArrayFromFile(String fileName, Context context) {
        ArrayList<String> rtn = new ArrayList<String>();

        try {

            FileInputStream inputStream = context.openFileInput(fileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    // Lines are joined with no separator, so a line break inside a stored string
                    // disappears.
                    stringBuilder.append(receiveString);
                }

                inputStream.close();

                if(!stringBuilder.toString().equals("")) {
                    // split drops trailing empty strings, so "a,b," reads back as ["a","b"].
                    String[] strings = stringBuilder.toString().split(",");
                    rtn.addAll(Arrays.asList(strings));
                }

            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return rtn;
    }
}
