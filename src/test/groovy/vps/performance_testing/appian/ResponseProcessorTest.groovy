/*
 * Checks ResponseProcessor against small JSON responses: each test builds a processor over a fixed
 * string, calls its extractor methods, then asserts on what landed in the shared vars map and how
 * many lines the log collected. JUnit creates a fresh test instance per test method, so vars and
 * lines start empty in each test, while processors built within one test all write into the same
 * map. FORM nests the Dropdown inside an inner list so tree-walking lookups and JsonPath lookups
 * are both exercised, and GRID is a format template whose value slot each grid test fills with a
 * different paging shape.
 */
package vps.performance_testing.appian

import groovy.json.JsonSlurper
import org.junit.Test

import static org.junit.Assert.*

class ResponseProcessorTest {

    def vars = [:]
    def lines = []
    // Both closures append to lines, so tests count logged messages without telling info from
    // error.
    def log = [info: { lines << it }, error: { lines << it }]

    // The doubled backslashes put a JSON escape for CR LF into the text; the expected stored
    // context keeps it as literal backslash sequences, not real line breaks.
    static final String FORM = '''{"taskId": 42, "uuid": "u-1", "context": {"#v": "a\\r\\nb"}, "form": [{"contents": {"fields": [
        {"#t": "TextField", "label": "Name", "_cId": "c1", "saveInto": ["s1"]},
        {"inner": [{"#t": "Dropdown", "label": "Colour", "_cId": "c2", "saveInto": ["s2"], "choices": ["Red", "Green", "Blue"]}]},
        {"#t": "TextField", "label": "Nickname"}]}}]}'''

    static final String GRID = '''{"_cId": "g1", "saveInto": ["gs"], "totalCount": 40, "numRowsToDisplay": 10,
        "pagingText": "1 - 10 of 40", "columns": [], "identifiers": [1, 2], "value": %s}'''

    // Every processor built here shares the same vars map and log, so results from several calls
    // add up in one map.
    private ResponseProcessor processor(String json = FORM) {
        new ResponseProcessor(json, vars, log)
    }

    private Map dropdown() {
        // Each call parses FORM again, so a test gets a fresh Dropdown map every time.
        processor().getObjectsOfType("Dropdown")[0]
    }

    @Test
    void storesTopLevelValuesAndMinusOneWhenAbsent() {
        def rp = processor()
        rp.getCUT()
        // taskID is stored as the parsed number 42, while getTaskID returns the string "42".
        assertEquals([taskID: 42, context: 'a\\r\\nb', uuid: 'u-1'], vars)
        assertEquals("42", rp.getTaskID())
        assertEquals("x", processor('{"context": {"value": "x"}}').getContext())

        vars.clear()
        def empty = processor('{}')
        empty.getCUT()
        // With nothing to find, every key is still written, holding the string "-1".
        assertEquals([taskID: "-1", context: "-1", uuid: "-1"], vars)
        assertEquals(["-1", "-1"], [empty.getUuid(), empty.getTaskID()])
    }

    @Test
    void unwrapsEmbeddedSummaryAndHeader() {
        def outer = '''{"feed": {"links": [
            {"extensions": [{"name": "x-embedded-header", "children": ["{\\"h\\": 1}"]}]},
            {"extensions": [{"name": "x-embedded-summary", "children": ["{\\"taskId\\": 5}"]}]}]}}'''
        // The embedded children are JSON strings parsed a second time: true selects the summary,
        // while eProcessorHeader on the one-argument processor selects the header.
        assertEquals([taskId: 5], new ResponseProcessor(outer, true, vars, log).data)
        def header = new ResponseProcessor(outer)
        header.eProcessorHeader()
        assertEquals([h: 1], header.data)
    }

    @Test
    void storesCidAndFirstSaveIntoOrMinusOne() {
        def rp = processor()
        def field = [_cId: "c1", saveInto: ["a\r\nb", "other"]]
        // Only the first saveInto entry is kept, and its line break comes back escaped.
        assertEquals(["c1", 'a\\r\\nb'], [rp.getCid(field), rp.getSaveInto(field)])
        rp.getCidSaveInto(field, "f")
        assertEquals([f_Cid: "c1", f_SaveInto: 'a\\r\\nb'], vars)

        vars.clear()
        assertEquals(["-1", "-1"], [rp.getCid([saveInto: ["x"]]), rp.getSaveInto([_cId: "c"])])
        rp.getCidSaveInto([label: "x"], "f")
        assertEquals([f_Cid: "-1", f_SaveInto: "-1"], vars)
    }

    @Test
    void selectsChoiceByIndex() {
        def rp = processor()
        rp.getChoicesSelectionByIndex(dropdown(), "d", 2)
        rp.getChoicesSelectionByIndex(dropdown(), "z", 0)
        assertEquals('["Red","Green","Blue"]', vars.d_Choices)
        // Indexes are 1-based: 2 picks Green, 0 is out of range and yields "-1"; the choices are
        // stored as JSON text.
        assertEquals(["2", "-1"], [vars.d_SelectedIndex, vars.z_SelectedIndex])
    }

    @Test
    void selectsChoiceByLabelIgnoringCase() {
        // "GRE" finds Green by a case-insensitive partial match, giving index 2.
        processor().getChoicesSelectionByLabel(dropdown(), "d", "GRE")
        processor().getChoicesSelectionByLabel(dropdown(), "n", "purple")
        assertEquals(["2", "-1"], [vars.d_SelectedIndex, vars.n_SelectedIndex])
    }

    @Test
    void selectsRandomChoiceWithinRangeAndSkipsFirst() {
        def rp = processor()
        def seen = [] as Set
        // With three choices, a hundred draws all miss one index with probability about
        // 3·(2/3)^100, so the set check is practically certain.
        100.times {
            rp.getChoicesSelectionRandom(dropdown(), "d")
            seen << vars.d_SelectedIndex
            rp.getChoicesSelectionRandom(dropdown(), "s", true)
            assertNotEquals("1", vars.s_SelectedIndex)
        }
        assertEquals(["1", "2", "3"] as Set, seen)
        rp.getChoicesSelectionRandom([choices: ["Only"]], "o", true)
        // Skipping the first choice is not possible when only one exists, so index 1 is still
        // chosen.
        assertEquals("1", vars.o_SelectedIndex)
    }

    @Test
    void selectsRandomChoiceAmongMatchingLabels() {
        def rp = processor()
        rp.getChoicesSelectionRandomByLabels(dropdown(), "d", ["Blue", "Purple"])
        assertEquals("3", vars.d_SelectedIndex)
        rp.getChoicesSelectionRandomByLabels(dropdown(), "n", ["Purple"])
        assertEquals("-1", vars.n_SelectedIndex)
        // The single log line comes from the label list that matched nothing.
        assertEquals(1, lines.size())
    }

    @Test
    void storesGridDataFromPagingInfo() {
        def value = '{"pagingInfo": {"startIndex": 1, "batchSize": 25, "sort": [{"field": "name"}]}}'
        processor().getGridFieldData(new JsonSlurper().parseText(String.format(GRID, value)), "g")
        // The next page starts at startIndex plus batchSize: 1 + 25 = 26, and 11 + 10 = 21 below.
        assertEquals(["1", "25", "26"], [vars.g_StartIndex, vars.g_BatchSize, vars.g_NextPageStartIndex])
        assertEquals('[{"field":"name"}]', vars.g_Sort)
        assertEquals(["g1", "gs", "40", "[1,2]"], [vars.g_Cid, vars.g_SaveInto, vars.g_TotalCount, vars.g_Identifiers])
    }

    @Test
    void storesGridDataWithPagingDirectlyOnValue() {
        def value = '{"startIndex": 11, "batchSize": 10, "sort": [{"field": "name", "ascending": true}]}'
        processor().getGridFieldData(new JsonSlurper().parseText(String.format(GRID, value)), "g")
        assertEquals(["11", "10", "21"], [vars.g_StartIndex, vars.g_BatchSize, vars.g_NextPageStartIndex])
        assertEquals('[{"field":"name","ascending":true}]', vars.g_Sort)
        assertEquals(["10", "1 - 10 of 40", "[]"], [vars.g_NumRowsToDisplay, vars.g_PagingText, vars.g_Columns])
    }

    @Test
    void storesRandomDateWithinRangeAndRejectsBadRanges() {
        def rp = processor()
        rp.getRandomDate("d", 3, 3)
        // Equal bounds make the date certain: today plus three days, formatted and suffixed with
        // Z.
        assertEquals((new Date() + 3).format("yyyy-MM-dd") + "Z", vars.d_DateValue)
        rp.getRandomDate("a", 0, 3)
        rp.getRandomDate("b", 5, 4)
        // A zero lower bound and a reversed range both store nothing and log one error each.
        assertEquals(["d_DateValue"], vars.keySet() as List)
        assertEquals(2, lines.size())
    }

    @Test
    void findsObjectsWithJsonPath() {
        def rp = processor()
        assertEquals(["Name", "Nickname"], rp.getObjectsOfType("TextField")*.label)
        assertEquals(["c1"], rp.getObjectsOfType("TextField", "Name")*._cId)
        assertEquals(["Colour"], rp.getObjectsOfType("Dropdown", "_cId", "c2")*.label)
        assertEquals(["Name"], rp.getObjectsByProp("_cId", "c1")*.label)
        assertEquals(["c2"], rp.getObjectsByLabel("Colour")*._cId)
    }

    @Test
    void findsNestedObjectsByWalkingTheTree() {
        def rp = processor()
        // The Nickname field has no _cId and is left out, while the nested Dropdown is found.
        assertEquals(["c1", "c2"], rp.getSailDataObjects()*._cId)
        assertEquals(["Name", "Nickname"], rp.getObjectsOfTypev2("TextField")*.label)
        // "ame" matches inside both Name and Nickname.
        def found = rp.getObjectsByLabelv2("ame")
        assertEquals(["Name", "Nickname"], found*.label)
        rp.getCidSaveInto(found[0], "f")
        assertEquals([f_Cid: "c1", f_SaveInto: "s1"], vars)
    }

    @Test
    void printsThroughLogOnlyAfterStart() {
        def rp = new ResponseProcessor('{}')
        // Before start supplies vars and log, printing produces nothing.
        rp.print("early")
        rp.printJson([a: 1])
        assertTrue(lines.isEmpty())
        rp.start(vars, log)
        rp.print("late")
        rp.printJson([a: 1])
        assertEquals(["late", '{"a":1}'], lines)
        assertEquals('[1,"x"]', ResponseProcessor.toJson([1, "x"]))
    }

    @Test
    void emptyNameLogsErrorAndWritesNothing() {
        def rp = processor()
        def field = dropdown()
        rp.getCidSaveInto(field, "")
        rp.getChoicesSelectionByIndex(field, "", 1)
        rp.getChoicesSelectionByLabel(field, "", "Red")
        rp.getChoicesSelectionRandom(field, "")
        rp.getChoicesSelectionRandomByLabels(field, "", ["Red"])
        rp.getGridFieldData(field, "")
        rp.getRandomDate("", 1, 2)
        assertTrue(vars.isEmpty())
        // Each of the seven calls logs exactly one line for the empty name.
        assertEquals(7, lines.size())
    }
}
