/*
 * Collects report lines in a shared singleton list and renders them as HTML, grouping each run of
 * entries under the section that precedes it. clear must run first to create the list; sections
 * and entries are then appended in order. buildHtml walks the list and emits one header per
 * section, with colored tags summarizing that section's entries. Entries added before the first
 * section are never rendered.
 */
package com.soltarix.android.utils;

import java.util.ArrayList;

public final class ReportBuilder{
    /**
     * Holds either a section header (isSection, title, simulated) or a line item (title,
     * description, tags); the private constructor keeps creation inside ReportBuilder.
     */
    final class ReportEntry {
        public String title;
        public String description;
        public boolean isSection;
        public boolean simulated;
        public String[] tags;
        
        private ReportEntry() {
        }
    }
    
    private static ReportBuilder instance;
    
    private ArrayList<ReportEntry> entries;
    
    public static ReportBuilder getInstance(){
        if(instance == null)
            instance = new ReportBuilder();
        return instance;
    }
    
    /**
     * Only the four known tags, matched ignoring case, produce colored markup; unknown or null
     * tags add nothing, so an empty array gives an empty string.
     */
    private static String decorateTags(String... tags){
        String result = "";
        for(String tag : tags){
            // strips the brackets left by List.toString()
            if(tag != null)
                tag = tag.replace("[", "]").replace("]", "");
            if("DEBUG".equalsIgnoreCase(tag))
                result += " (<font color=\"#FF7F00\">DEBUG</font>)";
            else if("MISSING".equalsIgnoreCase(tag))
                result += " (<font color=\"#FF0000\">MISSING</font>)";
            else if("MODULE SIMULATE".equalsIgnoreCase(tag))
                result += " (<font color=\"#8F00FF\">MODULE SIMULATE</font>)";
            else if("NOT FOUND".equalsIgnoreCase(tag))
                result += " (<font color=\"#4B0082\">NOT FOUND</font>)";
        }
        
        return result;
    }
    
    private void addEntryWithTags(String key, String value, String... tags){
        ReportEntry entry = new ReportEntry();
        entry.title = key;
        entry.description = value;
        entry.tags = tags;
        entries.add(entry);
    }
    
    public final void addEntry(String title, String description){
        addEntryWithTags(title, description, new String[0]);
    }
    
    public final void addEntryWithTag(String title, String description, String tag){
        ReportEntry entry = new ReportEntry();
        entry.title = title;
        entry.description = description;
        entry.tags = new String[]{tag};
        entries.add(entry);
    }
    
    public final void addSection(String title, boolean simulated) {
        ReportEntry entry = new ReportEntry();
        entry.isSection = true;
        entry.title = title;
        entry.simulated = simulated;
        entries.add(entry);
    }

    // Starts a new, empty report; must be called before adding entries.
    public final void clear() {
        this.entries = new ArrayList<>();
    }
    
    public final String buildHtml(){
        String result = "";
        int debugCount = 0;
        int missingCount = 0;
        for (int i = 0; i < entries.size(); i++) {
            ReportEntry entry = entries.get(i);
            if (entry.isSection) {
                debugCount = 0;
                missingCount = 0;
                String sectionBody = "";
                // The inner loop scans forward to the next section, and the outer loop passes over
                // those entries because they aren't sections.
                for (int j = i + 1; j < entries.size(); j++) {
                    ReportEntry internal = entries.get(j);
                    if (internal.isSection) {
                        break;
                    }
                    String key = internal.title;
                    String value = internal.description;
                    String[] tags = internal.tags;
                    String entryResult = "<ul><li><b>" + key + "</b>: " + value + decorateTags(tags) + "</li></ul>";
                    sectionBody += entryResult;
                    // The regex matches the literal DEBUG anywhere in the rendered line, key and
                    // value included. A DEBUG tag puts one occurrence inside the font markup,
                    // which splits into two parts for a count of 1. The line always ends with
                    // </li></ul>, so split dropping trailing empty strings loses no match.
                    debugCount += entryResult.split("(DEBUG)").length-1;
                    missingCount += entryResult.split("(MISSING)").length-1;
                }

                ArrayList<String> tags = new ArrayList<>();
                if (entry.simulated) {
                    tags.add("MODULE SIMULATE");
                }
                if (debugCount > 0) {
                    tags.add("DEBUG");
                }
                if (missingCount > 0) {
                    tags.add("MISSING");
                }

                // tags.toString().split(", ") turns [MODULE SIMULATE, DEBUG] into "[MODULE
                // SIMULATE" and "DEBUG]", whose brackets decorateTags strips; an empty list gives
                // "[]", which strips to an empty tag and adds nothing.
                String opening = "<p><h4><b>     " + entry.title + " " + decorateTags(tags.toString().split(", ")) + "</b></h4></p>";
                result += opening + sectionBody;
            }
        }
        
        return result;
    }
    
}
