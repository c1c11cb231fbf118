package app.document;

import java.util.List;
import java.util.StringTokenizer;

import app.graphic.PageOptions;
import app.util.ViewerUtil;

/**
 * Page source whose indices and labels are supplied by the caller. Either list may be null until
 * set, and getItemCount then returns 0.
 */
public class CustomPageSource implements PageSource, Customizable {
    final int pageCount;

    List<Integer> pageIndices;

    List<String> pageLabels;

    public CustomPageSource(int pageCount) {
        this.pageCount = pageCount;
    }

    public CustomPageSource(List<Integer> pageIndices, List<String> pageLabels, int pageCount) {
        this.pageIndices = pageIndices;
        this.pageLabels = pageLabels;
        this.pageCount = pageCount;
    }
    
    public void setPageIndices(List<Integer> pageIndices) {
        this.pageIndices = pageIndices;
    }
    
    public void setPageLabels(List<String> pageLabels) {
        this.pageLabels = pageLabels;
    }

    @Override
    public int getItemCount() {
        return (pageIndices != null ? pageIndices.size() : 0);
    }

    @Override
    public int getPageIndex(int index) {
        return pageIndices.get(index);
    }

    @Override
    public String getPageLabel(int index) {
        return pageLabels.get(index);
    }

    @Override
    public boolean applyPageFlags(Document2 doc, int flags, int index, PageOptions defaultOptions) {
        boolean alteredDefaultOptions = false;
        if ((flags & 1) == 1) {
            doc.setCustomEnabled("custom" + index, true, defaultOptions);

            if ((flags & 4) == 4) {
                doc.setCustomFlag("custom" + index, true, defaultOptions);
            } else {
                doc.setCustomFlag("custom" + index, false, defaultOptions);
            }

            if ((flags & 2) == 2) {
                doc.setCustomMode("custom" + index, 1, defaultOptions);
            } else {
                doc.setCustomMode("custom" + index, 2, defaultOptions);
            }
        } else {
            doc.setCustomEnabled("custom" + index, false, defaultOptions);
        }

        return alteredDefaultOptions;
    }

    /**
     * Parse the custom items from a set of strings.
     * 
     * @param labelVector
     *            receives the captions of the items.
     * @param captionVector
     *            receives the tooltips of the items.
     * @param displayCount
     *            the number of items to parse.
     * @param fileVector
     *            receives the file names.
     * @param addonValue
     *            the rows to fill in, row 0 being the header row.
     * @param customItems
     *            the strings with the custom item data.
     * @param confirmedPageIndex
     *            receives the file IDs of items that have a confirm prompt.
     * @param confirmedLabelVector
     *            receives the confirm prompts.
     * 
     * @return the number of items parsed.
     */
    public int parseCustomItems(List<String> labelVector, List<String> captionVector, int displayCount,
            List<String> fileVector, String[][] addonValue, List<String> customItems, List<Integer> confirmedPageIndex,
            List<String> confirmedLabelVector) {
        int matched = 0;

        // The first row (row 0) is the header row.
        setHeaderRow(addonValue);
        // customItems needs at least displayCount entries, and addonValue at least displayCount +
        // 1 rows of three columns.
        if (displayCount > 0) {
            for (int j = 0; j < displayCount; j++) {
                // Each custom item has the following format:
                // "File name, Label, Caption, Tooltip, Auto-start[, Confirm prompt]"
                String customString = customItems.get(j);
                // StringTokenizer skips empty fields, so a blank field shifts the later fields
                // left or changes the token count.
                StringTokenizer secondCutTokens = new StringTokenizer(customString, ",");

                // The 6th (Confirm prompt) token is optional.
                if ((secondCutTokens != null) && ((secondCutTokens.countTokens() == 5) || (secondCutTokens.countTokens() == 6))) {
                    String fileName = secondCutTokens.nextToken();
                    String fileLabel = secondCutTokens.nextToken();
                    String fileCaption = secondCutTokens.nextToken();
                    String fileToolTip = secondCutTokens.nextToken();
                    String autoStartString = secondCutTokens.nextToken();
                    fileVector.add(ViewerUtil.trimText(fileName));
                    // fileID counts accepted items only, so it can differ from j once an item has
                    // been skipped.
                    int fileID = fileVector.size() - 1;

                    // If there are a total of 6 elements, then the 6th one is the confirm
                    // prompt:
                    if ((secondCutTokens.countTokens() == 1)) {
                        String prompt = secondCutTokens.nextToken();
                        confirmedLabelVector.add(ViewerUtil.trimText(prompt));
                        confirmedPageIndex.add(new Integer(fileID));
                    }

                    addCustomEntry(labelVector, captionVector, addonValue, j, fileID, fileLabel, fileCaption,
                            fileToolTip, autoStartString);
                    matched = matched + 1;
                }
            }
        }

        return matched;
    }

    /**
     * Add a custom entry to the existing list of custom items.
     * 
     * @param labelVector
     *            the collection of labels to augment.
     * @param captionVector
     *            the collection of captions to update.
     * @param addonValue
     *            the rows to update.
     * @param displayIndex
     *            the index of the item in the custom item list.
     * @param fileID
     *            the 0-based ID of the item.
     * @param customLabel
     *            the file label.
     * @param customCaption
     *            the caption.
     * @param customTooltip
     *            a String with the tooltip.
     * @param autoStartString
     *            a String with either "true", "false", or null; the Auto-start flag.
     */
    public void addCustomEntry(List<String> labelVector, List<String> captionVector, String[][] addonValue,
            int displayIndex, int fileID, String customLabel, String customCaption, String customTooltip,
            String autoStartString) {
        // The caption goes to labelVector and the tooltip to captionVector. The label is used only
        // inside the row and is appended untrimmed.
        labelVector.add(ViewerUtil.trimText(customCaption));
        captionVector.add(ViewerUtil.trimText(customTooltip));

        addonValue[1 + displayIndex][0] = "custom";
        // Example: fileID 3, displayIndex 0, auto-start "TRUE" and label "Scan" give
        // "3,0,0,1,0,1,1,Scan,Scan,0,0".
        addonValue[1 + displayIndex][1] = String.valueOf(fileID);

        addonValue[1 + displayIndex][1] += "," + displayIndex;
        addonValue[1 + displayIndex][1] += ",0";
        addonValue[1 + displayIndex][1] += ",1";
        addonValue[1 + displayIndex][1] += ",0";

        // A missing flag means auto-start. Otherwise only "true", in any case and after trimming,
        // gives 1.
        int boolAutoStart = 1;
        if (autoStartString != null) {
            boolAutoStart = ((ViewerUtil.trimText(autoStartString.toLowerCase()).equals("true")) ? 1 : 0);
        }

        addonValue[1 + displayIndex][1] += "," + boolAutoStart; // 1 = auto-start
        addonValue[1 + displayIndex][1] += ",1";
        addonValue[1 + displayIndex][1] += "," + customLabel;
        addonValue[1 + displayIndex][1] += "," + customLabel;
        addonValue[1 + displayIndex][1] += ",0";
        addonValue[1 + displayIndex][1] += ",0";

        addonValue[1 + displayIndex][2] = "0, 1";
    }

    /**
     * Set the header (first) row of addonValue.
     * 
     * @param addonValue
     *            the rows of item data.
     */
    public void setHeaderRow(String[][] addonValue) {
        // Only columns 0 and 1 of row 0 are written.
        addonValue[0][0] = "22";
        addonValue[0][1] = "19";
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }
}
