/*
 * Wraps a JSON response from a REST call and copies values out of it into a `vars` store (anything
 * with `put`) for later steps, logging problems through `log`. A constructor parses the text with
 * JsonSlurper into `data`; the embedded variants then replace `data` with a JSON document held
 * inside `feed.links`. The `get...` extractor methods read either `data` or a component map that
 * the caller passes in, and write strings under keys built as name plus a suffix. They write "-1"
 * when a value is missing. Choice indexes are stored 1-based. When a constructor is used without
 * `vars` and `log`, `start` must be called before any method that writes to `vars` or logs.
 */
package vps.performance_testing.appian

import com.jayway.jsonpath.JsonPath
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

/**
 * Manages the stored response from REST call. Process JSON responses and provide
 * access to top-level properties
 */
public class ResponseProcessor {

    /**
     * Holds the object for the entire response
     */
    public def data = []

    /**
     * Set by the two four-argument constructors or by `start`; the extractor methods write into it
     * with `put`.
     */
    private def vars
    /**
     * Needs `error` and `info`; the extractor methods use it to report bad arguments instead of
     * throwing.
     */
    private def log

    /**
     * Parses only; `vars` and `log` stay null until `start` is called.
     */
    ResponseProcessor(String response) {
        this.data = new JsonSlurper().parseText(response)
    }

    ResponseProcessor(String response, def vars, def log) {
        this.data = new JsonSlurper().parseText(response)
        this.vars = vars
        this.log = log
    }

    /**
     * Takes an already-parsed structure as is, without parsing or unwrapping it.
     */
    ResponseProcessor(def data) {
        this.data = data
    }

    /**
     * When `isEmbedded` is true, the outer response is parsed first and then replaced by its
     * embedded summary document.
     */
    ResponseProcessor(String response, boolean isEmbedded) {
        this.data = new JsonSlurper().parseText(response)
        if(isEmbedded) {
            eProcessorSummary()
        }
    }

    ResponseProcessor(String response, boolean isEmbedded, def vars, def log) {
        this.data = new JsonSlurper().parseText(response)
        this.vars = vars
        this.log = log
        if(isEmbedded) {
            eProcessorSummary()
        }
    }

    /**
     * Supplies the collaborators for instances built without them; `print`, `printJson` and
     * `isStarted` treat the instance as unstarted only while both are null.
     */
    void start(def vars, def log) {
        this.vars = vars
        this.log = log
    }

    void eProcessorSummary() {
        // Finds the first link whose first extension is named "x-embedded-summary" and takes the
        // first child of that extension as text. That text is parsed as JSON and overwrites
        // `data`, so the outer response is lost and later lookups see only the embedded document.
        this.data = new JsonSlurper().parseText(this.data.feed.links?.find{it?.extensions?.getAt(0)?.name?.equals("x-embedded-summary")}?.extensions[0]?.children?.getAt(0).toString())
    }

    void eProcessorHeader() {
        // Same unwrapping as the summary, keyed on "x-embedded-header"; calling it after the
        // summary has replaced `data` would look for `feed` in the inner document instead.
        this.data = new JsonSlurper().parseText(this.data.feed.links?.find{it?.extensions?.getAt(0)?.name?.equals("x-embedded-header")}?.extensions[0]?.children?.getAt(0).toString())
    }

    /**
     * Get important values from the REST Call and storing into vars
     * <ul>
     * <li>If a certain variable doesn't exist, it would save "-1"</li>
     * <li>Expected data is a Map which contains those set of properties, example:
     * <pre>
     *     [taskId : 8675309,
     *     uuid : "1111111",
     *     context : "value from context"]
     * </pre>
     * </li>
     * </ul>
     */
    void getCUT() {
        try {
            // Uses Groovy truth, so a taskId of 0 or an empty string is stored as "-1", unlike
            // `getTaskID`, which returns any present value.
            if(data.taskId) {
                vars.put("taskID", data.taskId)
            } else {
                vars.put("taskID", "-1")
            }

            // May store null when `context` exists but has neither `#v` nor `value`.
            vars.put("context", getContext())

            if (data.uuid) {
                vars.put("uuid", data.uuid)
            } else {
                vars.put("uuid", "-1")
            }
        } catch(Exception e) {
            // Any failure, such as `context` not being a map, resets all three keys to "-1" so no
            // partial values from this call remain.
            log.error(e.message)
            vars.put("taskID", "-1")
            vars.put("context", "-1")
            vars.put("uuid", "-1")
        }
    }

    /**
     * Accounts for potential interface differences among tests
     */
    String getContext() {
        // Returns "-1" when the key is absent but null when it is present in an unrecognised
        // shape, so callers can tell the two cases apart.
        if(data.containsKey("context")) {
            if (data.context.containsKey("#v")) {
                // The replacement text turns each CRLF pair into the four literal characters
                // backslash, r, backslash, n, so "a\r\nb" becomes "a\\r\\nb" and can be embedded
                // in a single-line JSON string.
                return data.context['#v'].replaceAll("\r\n", "\\\\r\\\\n")
            } else if (data.context.containsKey("value")) {
                return data.context.value.replaceAll("\r\n", "\\\\r\\\\n")
            } else {
                return null
            }
        } else {
            return "-1"
        }
    }

    String getUuid() {
        // Checks key presence rather than truthiness, so an empty or null uuid is returned as is.
        if(data.containsKey("uuid")) {
            return data.uuid
        } else {
            return "-1"
        }
    }

    String getTaskID() {
        if(data.containsKey("taskId")) {
            return data.taskId
        } else {
            return "-1"
        }
    }

    String getSaveInto(def object) {
        if(object == null) {
            return "-1"
        }

        // Only the first entry of the component's `saveInto` list is used, with CRLF escaped the
        // same way as in `getContext`.
        String saveInto = object.saveInto?.getAt(0)?.replaceAll("\r\n", "\\\\r\\\\n")?.toString()
        if(saveInto == null) {
            return "-1"
        } else {
            return saveInto
        }
    }

    String getCid(def object) {
        if(object == null) {
            return "-1"
        }

        String cid = object._cId?.toString()
        if(cid == null) {
            return "-1"
        } else {
            return cid
        }
    }

    void getCidSaveInto(def object, String name) {
        if(name == null || name.isEmpty()) {
            log.error("ResponseProcessor Error : getCidSaveInto(object, name) - name of variable is null or empty.")
            return
        }
        if(object == null) {
            log.error("ResponseProcessor Error : getCidSaveInto(object, name) - object is null.")
            return
        }

        // The results are stored as name_Cid and name_SaveInto, so "btn" produces the keys
        // "btn_Cid" and "btn_SaveInto".
        String cId = object._cId?.toString()
        String saveInto = object.saveInto?.getAt(0)?.replaceAll("\r\n", "\\\\r\\\\n")?.toString()
        if(cId != null) {
            vars.put(name + "_Cid", cId)
        } else {
            vars.put(name + "_Cid", "-1")
        }

        if(saveInto != null) {
            vars.put(name + "_SaveInto", saveInto)
        } else {
            vars.put(name + "_SaveInto", "-1")
        }
    }

    /**
     * Gets the index and choices from the object and puts into vars.
     * @param object The object to be processed.
     * @param name The name of the variable to be saved into vars.
     * @param index The selection index to save to vars..
     */
    void getChoicesSelectionByIndex(def object, String name, int index) {
        if(name == null || name.isEmpty()) {
            log.error("ResponseProcessor Error : getChoicesSelectionByIndex(def object, String name, int index) - name of variable is null or empty.")
            return
        }
        if(object == null) {
            log.error("ResponseProcessor Error : getChoicesSelectionByIndex(def object, String name, int index) - object is null.")
            return
        }

        def choices = object.choices
        if(choices != null) {
            // Stores the whole choices list as a JSON array string for use in a later request
            // body.
            vars.put(name + "_Choices", JsonOutput.toJson(choices.collect { it }))
        } else {
            vars.put(name + "_Choices", "-1")
        }
        // Treats the caller's index as 1-based, so 0 or a negative value is stored as "-1".
        if(index > 0) {
            vars.put(name + "_SelectedIndex", index.toString())
        } else {
            vars.put(name + "_SelectedIndex", "-1")
        }
    }

    /**
     * Gets the index and choices from the labels and puts into vars.
     * @param object The object to be processed.
     * @param name The name of the variable to be saved into vars.
     * @param label The selection label to save to vars..
     */
    void getChoicesSelectionByLabel(def object, String name, String label) {
        if(name == null || name.isEmpty()) {
            log.error("ResponseProcessor Error : getChoicesSelectionByLabel(def object, String name, String label) - name is null or empty.")
            return
        }

        if(object == null) {
            log.error("ResponseProcessor Error : getChoicesSelectionByLabel(def object, String name, String label) - object is null.")
            return
        }

        if(label == null || label.isEmpty()) {
            log.error("ResponseProcessor Error : getChoicesSelectionByLabel(def object, String name, String label) - label is null or empty.")
            return
        }

        def choices = object.choices
        // Matching is a case-insensitive substring test that stops at the first hit: with the
        // label "yes" and choices ["No", "Yes please"], the search finds position 1.
        def selectedIndex = object.choices.findIndexOf { it.toLowerCase().contains(label.toLowerCase()) }
        if(selectedIndex != -1) {
            // Converts to 1-based only on a match, so "no match" stays -1; the example above is
            // stored as "2".
            selectedIndex++
        }

        if(choices != null) {
            vars.put(name + "_Choices", JsonOutput.toJson(choices.collect { it }))
        } else {
            vars.put(name + "_Choices", "-1")
        }

        vars.put(name + "_SelectedIndex", selectedIndex.toString())
    }

    /**
     * Gets a random index from the choices and puts into vars.
     * @param object The object to be processed.
     * @param name The name of the variable to be saved into vars.
     * @param skip Skip first choice.
     */
    void getChoicesSelectionRandom(def object, String name, boolean skip = false) {
        if(name == null || name.isEmpty()) {
            log.error("ResponseProcessor Error : getChoicesSelectionRandom(def object, String name, boolean skip) - name is null or empty.")
            return
        }
        if(object == null) {
            log.error("ResponseProcessor Error : getChoicesSelectionRandom(def object, String name, boolean skip) - object is null.")
            return
        }

        def choices = object.choices
        if(choices != null) {
            vars.put(name + "_Choices", JsonOutput.toJson(choices.collect { it }))
        } else {
            vars.put(name + "_Choices", "-1")
        }

        if(choices != null) {
            Random rand = new Random()
            // Draws a position from 0 to size-1 before the shift to 1-based; with 4 choices the
            // stored value is 1 to 4, or 2 to 4 when `skip` is set.
            def selectedIndex = rand.nextInt(choices.size())
            if(skip && choices.size() > 1) {
                // Redraws until the result is not the first choice, which is how `skip` leaves
                // choice 1 out; a single choice is kept.
                while(selectedIndex == 0) {
                    selectedIndex = rand.nextInt(choices.size())
                }
            }
            selectedIndex++
            if(selectedIndex > 0) {
                vars.put(name + "_SelectedIndex", selectedIndex.toString())
            } else {
                vars.put(name + "_SelectedIndex", "-1")
            }
        } else {
            vars.put(name + "_SelectedIndex", "-1")
        }
    }

    /**
     * Choose a random choice based on a list of labels
     */
    void getChoicesSelectionRandomByLabels(def object, String name, List labels) {
        if(name == null || name.isEmpty()) {
            log.error("ResponseProcessor Error : getChoicesSelectionRandomByLabels(def object, String name, List labels) - name is null or empty.")
            return
        }
        if(object == null) {
            log.error("ResponseProcessor Error : getChoicesSelectionRandomByLabels(def object, String name, List labels) - object is null.")
            return
        }
        if(labels == null || labels.isEmpty()) {
            log.error("ResponseProcessor Error : getChoicesSelectionRandomByLabels(def object, String name, List labels) - labels is null or empty.")
            return
        }

        def choices = object.choices
        if(choices != null) {
            vars.put(name + "_Choices", JsonOutput.toJson(choices.collect { it }))
        } else {
            vars.put(name + "_Choices", "-1")
        }

        if(choices != null) {
            Random rand = new Random()
            def labelIndex = []

            for(String label in labels) {
                // Unlike `getChoicesSelectionByLabel`, this needs an exact, case-sensitive match.
                def index = choices.findIndexOf{it == label}
                // labels without a matching choice are left out
                if(index != -1) {
                    // A label listed twice adds its position twice, which doubles its chance of
                    // being picked.
                    labelIndex.add(index)
                }
            }
            if (labelIndex.isEmpty()) {
                vars.put(name + "_SelectedIndex", "-1")
                log.info("ResponseProcessor Error : getChoicesSelectionRandomByLabels(def object, String name, List labels) - no matches found for labels.")
            } else {
                // Picks one matched position at random and makes it 1-based: for choices
                // ["A","B","C"] and labels ["C","X"], the only position is 2, so "3" is stored.
                def selectedIndex = labelIndex[rand.nextInt(labelIndex.size())] + 1
                if (selectedIndex > 0) {
                    vars.put(name + "_SelectedIndex", selectedIndex.toString())
                } else {
                    vars.put(name + "_SelectedIndex", "-1")
                }
            }
        } else {
            vars.put(name + "_SelectedIndex", "-1")
        }
    }

    /**
     * Default function to get variables from Grid. For use if you want the default naming and structure
     */
    void getGridFieldData(def gridobject, String name) {
        if(gridobject == null) {
            log.error("ResponseProcessor Error : getGridFieldData(def gridobject, String name) - gridobject is null.")
            return
        }
        if(name == null || name.isEmpty()) {
            log.error("ResponseProcessor Error : getGridFieldData(def gridobject, String name) - name is null or empty.")
            return
        }

        // Paging values are read from `value.pagingInfo` first; only when both are missing does it
        // fall back to fields directly on `value`, and in that case the fallback `_Sort`
        // overwrites the one written just below.
        def startIndex = gridobject?.value?.pagingInfo?.startIndex
        def batchSize = gridobject?.value?.pagingInfo?.batchSize
        vars.put(name + "_Sort", JsonOutput.toJson(gridobject?.value.pagingInfo?.sort?.collect { it }))
        if(startIndex == null && batchSize == null) {
            startIndex = gridobject?.value?.startIndex
            batchSize = gridobject?.value?.batchSize
            vars.put(name + "_Sort", JsonOutput.toJson(gridobject?.value.sort.collect { it }))
        }

        vars.put(name + "_SaveInto", gridobject.saveInto?.getAt(0)?.replaceAll("\r\n", "\\\\r\\\\n").toString())
        vars.put(name + "_Cid", gridobject._cId.toString())
        vars.put(name + "_TotalCount", gridobject.totalCount.toString())
        vars.put(name + "_BatchSize", batchSize.toString())
        vars.put(name + "_StartIndex", startIndex.toString())
        // Start of the next page: a start index of 1 with a batch size of 25 stores 26.
        vars.put(name + "_NextPageStartIndex", (startIndex + batchSize).toString())
        vars.put(name + "_NumRowsToDisplay", gridobject.numRowsToDisplay.toString())
        vars.put(name + "_PagingText", gridobject.pagingText.toString())

        vars.put(name + "_Columns", JsonOutput.toJson(gridobject.columns.collect { it }))
        vars.put(name + "_Identifiers", JsonOutput.toJson(gridobject.identifiers.collect { it }))
        // The whole grid value, paging data included, is stored as JSON so a later request can
        // send it back.
        vars.put(name + "_Value", JsonOutput.toJson(gridobject.value))
    }


    void getRandomDate(String name, int minRange, int maxRange) {
        if(name == null || name.isEmpty()) {
            log.error("ResponseProcessor Error : getRandomDate(String name, int minRange, int maxRange) - name is null or empty.")
            return
        }

        // The offset is counted in days from now, so the lower bound of 1 keeps today out of the
        // range.
        if(minRange < 1) {
            log.error("ResponseProcessor Error : getRandomDate(String name, int minRange, int maxRange) -  minRange cannot be less than 1.")
            return
        }

        if(maxRange < minRange) {
            log.error("ResponseProcessor Error : getRandomDate(String name, int minRange, int maxRange) -  maxRange cannot be less than minRange.")
            return
        }

        Random rand = new Random()
        def randomDays = null
        // nextInt(max-min+1) returns 0 to max-min, and adding minRange shifts this to
        // minRange..maxRange; for example, 3 and 5 give nextInt(3) plus 3, which is 3, 4 or 5
        // days.
        randomDays = rand.nextInt((maxRange-minRange) + 1) + minRange

        // Groovy's Date plus an int adds that many days to the current date and time.
        def date = (new Date())+randomDays
        if(date != null) {
            // Stored as a yyyy-MM-dd date followed by "Z", such as "2024-01-07Z" for a seven-day
            // offset from the first of January.
            vars.put(name + "_DateValue", date.format("yyyy-MM-dd") + "Z")
        } else {
            vars.put(name + "_DateValue", "-1")
        }

    }

    def getSailDataObjects() {
        def filtered_items = []

        // The visitMap closure returns each value unchanged, and the visitList closure returns
        // each entry unchanged after testing it. Only list entries that are maps with a `saveInto`
        // key are decorated and collected.
        UnwelcomeVisitorIterator.traverse(this.data, [
                visitMap : { key, value -> value },
                visitList: { entry ->
                    if (entry instanceof Map && entry.containsKey("saveInto")) {
                        filtered_items.add(SailObjectDecorator.decorate(entry))
                    }
                    return entry
                }
        ])
        return filtered_items
    }

    /**
     * Recursively traverses `data` to find all Map elements containing a `#t` key with a String value equal to `type`.
     * @param type The value of the #t node to match.
     * @return An ArrayList containing all Map elements found in data containing a #t node with a value equal to `type`
     */
    def getObjectsOfTypev2(String type) {
        def filtered_items = []

        UnwelcomeVisitorIterator.traverse(this.data, [
                visitMap : { key, value -> value },
                visitList: { entry ->
                    if (entry instanceof Map && entry.containsKey('#t') && entry['#t'] == type) {
                        filtered_items.add(SailObjectDecorator.decorate(entry))
                    }
                    return entry
                }
        ])

        return filtered_items
    }

    public static String toJson(def input) {
        return JsonOutput.toJson(input)
    }

    def getObjectsOfType(String type) {
        // Builds a JsonPath deep-scan filter by concatenating text, so `type` is inserted into the
        // expression unescaped.
        return JsonPath.parse(data).read('$..[?(@.#t== "' + type + '")]')
    }

    def getObjectsOfType(String type, String label) {
        // Filters in two stages: first every node whose `#t` equals `type`, then that result list
        // is parsed again and searched for nodes whose `label` equals `label`.
        return JsonPath.parse(JsonPath.parse(data).read('$..[?(@.#t== "' + type + '")]')).read('$..[?(@.label== "' + label + '")]')
    }

    def getObjectsOfType(String type, String prop, String value) {
        // Same two-stage filter, but the second stage compares the property named by `prop`, which
        // is inserted into the path expression as given.
        return JsonPath.parse(JsonPath.parse(data).read('$..[?(@.#t== "' + type + '")]')).read('$..[?(@.'+prop+'== "' + value + '")]')
    }

    def getObjectsByProp(String prop, String value) {
        return JsonPath.parse(data).read('$..[?(@.'+prop+'== "' + value + '")]')
    }

    def getObjectsByLabel(String label) {
        return JsonPath.parse(data).read('$..[?(@.label== "' + label + '")]')
    }

    def getObjectsByLabelv2(String label) {
        def filtered_items = []

        UnwelcomeVisitorIterator.traverse(this.data, [
                visitMap : { key, value -> value },
                visitList: { entry ->
                    if (entry instanceof Map && entry.containsKey("label") && entry['label'].contains(label)) {
                        filtered_items.add(SailObjectDecorator.decorate(entry))
                    }
                    return entry
                }
               ])

        return filtered_items
    }

    void print(def input) {
        // Prints nothing only when both collaborators are null; if only `log` is null, the call
        // fails.
        if(vars == null && log == null)
            return
        log.info(input.toString())
    }
    void printJson(def input) {
        if(vars == null && log == null)
            return
        log.info(JsonOutput.toJson(input))
    }

    /**
     * Uses the same both-null test as `print` and `printJson`.
     */
    private boolean isStarted() {
        if(vars == null && log == null)
            return false
        return true
    }
}
