/*
 * Section reader: getTag names the section that parse decodes from bytes.
 */
package com.tordetix.mango.animate;

public interface SectionParser {

    public String getTag();

    public void parse(byte[] data) throws Exception;
}
