// Runs ResponseProcessor on the JSON response file named as the first argument.
import vps.performance_testing.appian.ResponseProcessor

def vars = [:]
def log = [info: { println "INFO  $it" }, error: { println "ERROR $it" }]
def rp = new ResponseProcessor(new File(args[0]).text, vars, log)
rp.getCUT()
rp.getSailDataObjects().eachWithIndex { component, i -> rp.getCidSaveInto(component, "component" + (i + 1)) }
println vars
