package com.melrator.viira_android;

import com.melrator.viira_android.model.Date;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LicenseKeyValidator {

    // Codes indicating the state of the sync subscription code validation result
    public static final int ACTIV_CODE_INVALID = 0;
    public static final int ACTIV_CODE_VALID = 1;
    public static final int ACTIV_CODE_EXPIRED = 2;
    
    
    private static String _phrase = "ariiV";
    private static String _version = "4";
    private static String ZERO_STRING = new String("0");
    
    
    private static char[] DECODE_ARR = new char[] {'G', '9', '5', 'Q', 'D', 'W', 'J', 'C'
                                                , 'F', 'T', 'B', '6', 'X', '0', 'S', 'L'
                                                , '7', 'M', 'A', '8', 'K', '3', 'H', '2'
                                                , 'I', 'N', 'R', '4', 'E', 'P', '1'};
    
    private static char[] DIGIT_CHARACTERS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    
    
    
    public int verifySyncSubscriptionCode(String username, String licenseCode){
  
        int activCodeValid = ACTIV_CODE_INVALID;
        
        if(licenseCode != null 
                && !licenseCode.isEmpty()
                && licenseCode.length() == 40){
            
            String licenseCodePart = licenseCode.substring(0, 32);           
            String subsCodePart = generateSubscriptionCodePart(username);
                       
            // Check first part which denotes that it is a valid activation code for this email address
            if(licenseCodePart.equals(subsCodePart)){
                
                // Now check the expiry portion
                Date licenseExpiry = extractActivationCodeExpiry(licenseCode);
                if(licenseExpiry != null){
                    if(licenseExpiry.before(new Date())){
                        activCodeValid = ACTIV_CODE_EXPIRED;       
                    }else{
                        activCodeValid = ACTIV_CODE_VALID;
                    }
                }
            }
   
        } 
        
        return activCodeValid;
        
    }
    
    
    /**
     * Extracts the expiry date of the new-format Viira activation code
     * 
     * @param licenseKey
     * @return the expiry date, or null if the code is not well formed
     */
    public Date extractActivationCodeExpiry(String licenseKey){
        
        Date date = null;
        String dateStr = extractSyncSubscriptionEndStr(licenseKey);        
        if(dateStr != null){
            
            date = Date.parseFromSerializeableString(dateStr);
        }
        
        return date;
    }
    
    
    /**
     * Extracts the expiry part of the new-format Viira activation code
     * 
     * @param licenseCode
     * @return the expiry part of the license in the yyyy/mm/dd format, or null
     */
    public String extractSyncSubscriptionEndStr(String licenseCode){
        
        String dateStr = null;
        if(licenseCode != null 
                && !licenseCode.isEmpty()
                && licenseCode.length() == 40){
                
            
            // The last 8 chars of the code are the scrambled yyyymmdd expiry date.
            // Unscramble them first so the parts can be taken by substring.
            String licenseExp = licenseCode.substring(32, 40);
            licenseExp = ReverseScrambleDigitStr(licenseExp);
            
            String year = licenseExp.substring(0, 4);
            String month = licenseExp.substring(4, 6);
            String day = licenseExp.substring(6, 8);
            
            dateStr = year + "/" + month + "/" + day;
        } 
        
        return dateStr;
    }
    
    
    
    public boolean checkLicenseKey_Viira4(String key, String username) {
        
        boolean b = false;
        
        try
        {   
            b = key.equals( createLicenseKey_Viira4(username) );
        }
        catch(NoSuchAlgorithmException e)
        {
            ViiraLog.getInstance().logException("Error decyphering license key", e);
        }
        
        return b;
    }
    
    
    public boolean checkLicenseKey_V5(String key, String username) {
        
        boolean b = false;
        
        try
        {   
            b = key.equals( createLicenseKey_V5(username) );
        }
        catch(NoSuchAlgorithmException e)
        {
            ViiraLog.getInstance().logException("Error decyphering license key", e);
        }
        
        return b;
    }

    

    
    
    public static String createLicenseKey_V5(String email) throws NoSuchAlgorithmException
    {
        String value = email.trim().toUpperCase();
        StringBuffer strBuff = new StringBuffer();
        strBuff.append(value);
        strBuff.append("Project5/Context5");
        strBuff.append("Viira5");
        
        byte[] digString = performMD5Digest(strBuff.toString());
        
        // Hex string of the digest
        String md5DigestStr = getDigestAsString(digString);
        
        // Another layer of char scrambling
        return performCharScramble(md5DigestStr);
    }    
    
    

    
    /**
     * createLicenseKey
     * 
     * @param email
     * @return
     * @throws NoSuchAlgorithmException 
     */
    public static String createLicenseKey_Viira4(String email) throws NoSuchAlgorithmException
    {
        String value = email.trim().toUpperCase();
        StringBuffer strBuff = new StringBuffer();
        strBuff.append(value);
        strBuff.append(_phrase);
        strBuff.append(_version);
        
        byte[] digString = performMD5Digest(strBuff.toString());
        
        // Hex string of the digest
        String md5DigestStr = getDigestAsString(digString);
        
        // Another layer of char scrambling
        return performCharScramble(md5DigestStr);
    }
    
    
    
    
    /**
     * Generates a Viira sync subscription code used by the server to validate.
     * 
     * @param username
     * @param expiryDate
     * @return
     */
    public String generateSyncSubscriptionCode(String username, Date expiryDate){
        
        // The first 32 chars are based on the username
        String subscriptionStr = generateSubscriptionCodePart(username);   
        
        // The last 8 characters are the active until date (yyyymmdd),
        // with all digits scrambled
        String expiryDateStr = expiryDate.getSerializeableString();
        expiryDateStr = expiryDateStr.replaceAll("/", "");
        
        // Build the license key from the 32 char subscription id, and append the
        // next 8 chars to reflect the active until date.
        subscriptionStr = subscriptionStr + performCharScramble(expiryDateStr);
        
        return subscriptionStr;
    }    
    
    
    
    
    /**
     * Generates the 32 char subscription part of a sync code. The MD5 digest of
     * (upper-cased principal + magic keyword) is taken as a hex string and each
     * char is then scrambled.
     * 
     * @return the scrambled code part, or null if MD5 is unavailable
     */
    String generateSubscriptionCodePart(String principal){
        
        String magicKeyword = "Project5/Context5ViiraSync";
        
        String subscriptionCodePart = null;        
        try {
            
            String concatString = principal.toUpperCase() + magicKeyword;
            byte[] digString = MessageDigest.getInstance("MD5").digest(concatString.getBytes());
            subscriptionCodePart = getDigestAsString(digString);
            
            // Scramble each hex char
            StringBuilder strBuff = new StringBuilder();
            char[] chars = subscriptionCodePart.toCharArray();
            for(char chador: chars)
                strBuff.append(scrambleChar(chador));
            
            subscriptionCodePart = strBuff.toString();
            
            
        } catch (NoSuchAlgorithmException e) {
            ViiraLog.getInstance().logException("Error generating/processing sync subscription code. ", e);
        }
        
        return subscriptionCodePart;
    }
    
    
    
    
    /**
     * Maps each char of the string through the scramble table.
     * 
     * @param str
     * @return the scrambled string
     */
    public static String performCharScramble(String str){
        
        StringBuffer strBuff = new StringBuffer(str.length());        
        for(int i = 0; i < str.length(); i++){
            char ch = str.charAt(i);
            ch = scrambleChar(ch);
            strBuff.append(ch);
        }
        
        return strBuff.toString();
    }     
    
    
    private static char scrambleChar(char c){
        
        c = DECODE_ARR[(int)c % DECODE_ARR.length];        
        return c;      
    }
    
    
    
    public static byte[] performMD5Digest(final String input) throws NoSuchAlgorithmException{
        
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input.getBytes());
        byte[] digString = md.digest();
        
        return digString;
    }    
    
    
    
    public static boolean checkDigestEquals(byte digString[], String target)
    {   
        boolean b = false;
        if(digString.length * 2 != target.length())
        {
            b = false;
        }
        else
        {
            StringBuffer buff = new StringBuffer(16);
            for(int i = 0; i < digString.length; i++)
            {
                String s1 = Integer.toHexString(digString[i] & 0xff);
                if(s1.length() == 1){
                    s1 = (new StringBuilder()).append(ZERO_STRING).append(s1).toString();
                }  
                buff.append(s1);
            }

            b = buff.toString().equals(target);
        }
        
        return b;
    }
    
    
    
    
    public static String getDigestAsString(byte[] digString){
        
        StringBuffer buff = new StringBuffer(16);
        for(int i = 0; i < digString.length; i++)
        {
            String s1 = Integer.toHexString(digString[i] & 0xff);
            if(s1.length() == 1){
                s1 = ZERO_STRING + s1;
            }  
            buff.append(s1);
        }
       
        return buff.toString();
    }    
    
    
    /**
     * Reverses scrambled digits
     * 
     * @param str
     * @return 
     */
    private String ReverseScrambleDigitStr(String str){
        
        String unscrambled = "";
        for(int i = 0; i < str.length(); i++){
            unscrambled += ReverseScrambleDigitChar(str.charAt(i));
        }
        return unscrambled;
    }     
    
    
    private char ReverseScrambleDigitChar(char ch){
        
        char scrambledChar = 'Z';
        for(int i = 0; i < DIGIT_CHARACTERS.length; i++){
            if(ch == scrambleChar( (char)DIGIT_CHARACTERS[i] ) ){
                scrambledChar = (char)DIGIT_CHARACTERS[i];
                break;
            }
        }
        
        return scrambledChar;
    }    
}
