/*
 * Rewrites a contacts feature file so that contact numbers are replaced by their position in a
 * list of distinct numbers. Header lines up to the @data line are copied as they are. Then every
 * record is written out again with the last and second-last contact attributes, and the number in
 * the class label, replaced by indices. The file can be rewritten in place after being copied to a
 * backup, which cleanUp copies back, or written to a new file in the same directory.
 */
package com.solmero.consia.ml.utils;

import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.feature.FeatureFileReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CreateAnonymisedContacts {

    /**
     * Distinct numbers in first-seen order; a number's position here is the index that replaces
     * it. It is cleared at the start of each conversion.
     */
    private List<String> contactNumberList = new ArrayList<String>();
    private final String temporaryFileName = "Contacts.bak";
    private final File rootDir;
    private final File file;


    public CreateAnonymisedContacts(File rootDir) {
        String contactsFileName = ClassifierConstants.PredictionType.CONTACTS.getName().concat(".qff");
        this.rootDir = rootDir;
        file = new File(this.rootDir, contactsFileName);
    }

    private String getConvertedContactsQFF() {

        FeatureFileReader featureFileReader = new FeatureFileReader();
        DataRecords contactDataRecords = featureFileReader.readData(file, 0,0,0,false);
        List<DataRecord> contactData = contactDataRecords.getDataRecords();
        int lastContactIndex = contactDataRecords.getAttributeIndexFromName("last_contact_number");
        int sndLastContactIndex = contactDataRecords.getAttributeIndexFromName("snd_last_contact_number");

        contactNumberList.clear();
        StringBuilder sb = new StringBuilder();

        for (DataRecord dataRecord : contactData) {
            String lastContact = dataRecord.getAttributeValue(lastContactIndex);
            String sndLastContact = dataRecord.getAttributeValue(sndLastContactIndex);
            // Labels are expected as type:number; for example, a label home:555 gives type home
            // and number 555.
            String[] classLabelValuePair = dataRecord.getClassLabel().split(":");
            String contactNumberType = "";
            String contactNumber = "";
            // Labels that do not split into exactly two parts keep an empty type and number.
            if(classLabelValuePair.length == 2) {
                contactNumber = classLabelValuePair[1];
                storeContactNumber(contactNumber);
                contactNumberType = classLabelValuePair[0];

            }
            // Numbers are stored before the record is rewritten so getNumberIndex can find each
            // one; the label number is stored first, so a new label number gets the lower index.
            storeContactNumber(lastContact);
            storeContactNumber(sndLastContact);

            StringBuilder dataRecordsSB = new StringBuilder();
            for (int attributeIndex = 0; attributeIndex < dataRecord.getAttributeValues().size(); attributeIndex++) {
                String attributeValue = dataRecord.getAttributeValue(attributeIndex);
                // Only the two contact columns are replaced; every other value is copied unchanged
                // and followed by a comma, so the converted label ends the line.
                if (attributeIndex == lastContactIndex || attributeIndex == sndLastContactIndex) {
                    attributeValue = String.valueOf(getNumberIndex(attributeValue));
                }
                dataRecordsSB.append(attributeValue);
                dataRecordsSB.append(",");
            }

            String contact = contactNumberType+":"+getNumberIndex(contactNumber);
            sb.append(dataRecordsSB.toString()+contact);

            sb.append(System.getProperty("line.separator"));
        }

        return sb.toString();
    }

    protected String getConvertedDataContents() throws Exception {
        StringBuilder dataContents = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        String line;
        // Read up to the training data section
        while ((line = bufferedReader.readLine()) != null) {
            if (line.startsWith("@data")) {
                dataContents.append(System.getProperty("line.separator"));
                dataContents.append(line);
                dataContents.append(System.getProperty("line.separator"));
                break;
            }
            dataContents.append(line);
            dataContents.append(System.getProperty("line.separator"));
        }
        bufferedReader.close();
        dataContents.append(getConvertedContactsQFF());
        return dataContents.toString();
    }


    /**
     * Linear search; a number not in the list falls back to index 0, the same index as the first
     * stored number.
     */
    private int getNumberIndex(String number) {
        for (int i = 0; i < contactNumberList.size(); i++) {
            if(contactNumberList.get(i).equals(number)) return i;
        }
        return 0;
    }

    /**
     * Adds only numbers not already present, keeping first-seen order so indices stay stable
     * within one conversion.
     */
    private void storeContactNumber(String contactNumber) {
        boolean listContains = false;
        for (String contactNumberInList : contactNumberList) {
            if(contactNumberInList.equals(contactNumber)) {
                listContains = true;
                break;
            }
        }

        if(!listContains) {
            contactNumberList.add(contactNumber);
        }
    }

    /**
     * The backup is taken before the file is overwritten; cleanUp restores the file from it.
     */
    public void createAnonymisedFile() throws Exception{
        // Copy existing file to .bak then recreate file
        File tempFile = new File(rootDir, temporaryFileName);
        copyFile(file, tempFile);

        String convertedDataContents = getConvertedDataContents();
        FileOutputStream fout = new FileOutputStream(file, false);
        fout.write(convertedDataContents.getBytes());
        fout.flush();
        fout.close();

    }

    public void createAnonymisedFile(final String fileNameToCreate) throws Exception{
        File newFile = new File(rootDir, fileNameToCreate);

        String convertedDataContents = getConvertedDataContents();
        FileOutputStream fout = new FileOutputStream(newFile, false);
        fout.write(convertedDataContents.getBytes());
        fout.flush();
        fout.close();

    }

    /**
     * Does nothing when no backup exists; otherwise it restores the contacts file and removes the
     * backup.
     */
    public void cleanUp() throws Exception {
        // Copy temporary file back to contacts
        File tempFile = new File(rootDir, temporaryFileName);
        if(tempFile.exists()) {
            copyFile(tempFile, file);
            tempFile.delete();
        }
    }

    private void copyFile(File src, File dst) throws Exception {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst, false);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // Copies in 1024-byte chunks until read reports the end of the stream.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }



}
