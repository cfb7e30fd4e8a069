/*
 * Reads single values from cert.properties in the working directory, reloading the file on every
 * call.
 */
package net.belrerix.secuInter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public  class  PropertyFile {
   
    /**
     * A static field, so the stream is shared by all instances and concurrent calls.
     */
    static FileInputStream fis;
    static FileOutputStream fos;
    
    
    /**
     * 获取属性文件里的属性
     * @param propertyName 属性名
     * @return  属性值
     */
    public String getProperty(String propertyName) {
        Properties prop = new Properties();
        String propertyValue;
        try {       
            fis = new FileInputStream ("cert.properties");
            try {
                prop.load(fis);
            } finally {
                fis.close();
            }
            propertyValue = prop.getProperty(propertyName);
            return propertyValue;
        }catch (Exception e) {
            // An unreadable or missing file returns null, the same as a missing key.
            return null;
        }   
       
    }
    /**
     * Demo that reads two keys and discards the values.
     */
    public static void main (String[] args) {
        PropertyFile test = new PropertyFile();
        test.getProperty("keystorefile");
        test.getProperty("keypassword");
    }
}
