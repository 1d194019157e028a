/*
 * Runs a DxScript file over a CSV table from the command line. It reads every row, then builds a
 * shell whose options come from `--option` arguments, with one number input template per header
 * column. It compiles the script and, if `name=value` arguments were given, rebinds its
 * parameters. A process then takes one tick per data row: each row's cells are written into the
 * matching input series, the process computes, the results are printed once available, and it
 * advances. Script errors end the program with exit code 1, and argument errors with exit code 2.
 */
import com.fenvetro.dxsp.ApiExtensionsKt;
import com.fenvetro.dxsp.DomainSeries;
import com.fenvetro.dxsp.DxsCompiler;
import com.fenvetro.dxsp.Process;
import com.fenvetro.dxsp.Report;
import com.fenvetro.dxsp.ResultSeries;
import com.fenvetro.dxsp.Script;
import com.fenvetro.dxsp.ScriptError;
import com.fenvetro.dxsp.ScriptException;
import com.fenvetro.dxsp.Shell;
import com.fenvetro.dxsp.type.PrimType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

/**
 * Runs a DxScript file over a CSV file, one tick per row, and prints the results as CSV.
 * Usage: Example SCRIPT.dxs DATA.csv [name=value ...] [--option key=value ...]
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: example/run SCRIPT.dxs DATA.csv [name=value ...] [--option key=value ...]");
            System.exit(2);
        }
        Path scriptPath = Path.of(args[0]);
        List<String> rows = Files.readAllLines(Path.of(args[1]));
        // An empty file throws here, since there is no header row, and split without a limit drops
        // trailing empty column names.
        String[] columns = rows.get(0).trim().split(",");

        // The shell: standard library, the options given, one number input series per column.
        Shell.Builder builder = ServiceLoader.load(Shell.Service.class).findFirst().orElseThrow()
            .load().forkBuilder().applyDefaultConfiguration();
        List<String[]> params = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            // A trailing `--option` with nothing after it is read as a plain argument, so it fails
            // the name=value check below.
            boolean option = args[i].equals("--option") && i + 1 < args.length;
            // The limit of 2 keeps any further `=` in the value: `a=b=c` gives name `a` and value
            // `b=c`.
            String[] kv = (option ? args[++i] : args[i]).split("=", 2);
            if (kv.length != 2) fail("expected name=value: " + args[i]);
            // Options must reach the builder before the shell is built, but parameters wait until
            // a script exists to bind them to.
            if (option) builder.setOption(kv[0], kv[1]); else params.add(kv);
        }
        for (String column : columns) {
            // Each column becomes a NUM template named `data.<column>`: header `open,close` yields
            // `data.open` and `data.close`.
            builder.addDomainSeriesTemplate(builder.createDomainSeriesTemplateBuilder()
                .setFullName("data." + column).setResultType(PrimType.NUM).build());
        }
        Shell shell = check(builder.addModuleToPrelude("data").build());

        // The script: a .dxs file is a DxScript source named after the file.
        String simpleName = scriptPath.getFileName().toString().replaceFirst("\\.dxs$", "");
        Script script = check(shell.createScript(
            DxsCompiler.newSource(scriptPath.toString(), simpleName, Files.readString(scriptPath))));
        // Binding parameters forks a builder and produces a second Script, so this step is skipped
        // when no parameters were given.
        if (!params.isEmpty()) {
            Script.Builder scriptBuilder = script.forkBuilder();
            try {
                for (String[] kv : params) scriptBuilder.setParam(kv[0], kv[1]);
            } catch (ScriptException e) { // an unknown parameter or an unreadable value
                exitWithErrors(e.getErrors());
            }
            script = check(scriptBuilder.createScript());
        }

        // One tick per row: write the inputs, compute, print the results once available, advance.
        Process process = check(script.createProcess());
        boolean headerPrinted = false;
        // Starts after the header row. Blank rows are skipped without a tick, so they do not count
        // as ticks.
        for (String row : rows.subList(1, rows.size())) {
            if (row.isBlank()) continue;
            // A limit of -1 keeps trailing empty cells: with columns a,b,c, row `1,,3` gives
            // b=NaN, and row `1` gives NaN for both b and c.
            String[] cells = row.trim().split(",", -1);
            for (int c = 0; c < columns.length; c++) {
                // A non-numeric cell makes parseDouble throw NumberFormatException, which ends
                // main.
                double value = c < cells.length && !cells[c].isBlank() ? Double.parseDouble(cells[c]) : Double.NaN;
                // One template may yield several series in the process, or none, and each gets the
                // same value.
                for (DomainSeries series : process.getAllDomainSeries("data." + columns[c])) {
                    series.setCurrentValueAsDouble(value);
                }
            }
            process.compute();
            // Ticks before a result is available print nothing but still advance.
            if (process.isResultValueAvailable()) {
                List<ResultSeries> results = ApiExtensionsKt.collectResultSeries(process);
                // The header comes from the first available result only, and the root's empty
                // generated name is printed as `out`.
                if (!headerPrinted) {
                    System.out.println(results.stream()
                        .map(r -> r.getGeneratedName().isEmpty() ? "out" : r.getGeneratedName())
                        .collect(Collectors.joining(",")));
                    headerPrinted = true;
                }
                System.out.println(results.stream()
                    .map(r -> String.valueOf(r.getCurrentValue())).collect(Collectors.joining(",")));
            }
            process.advance();
        }
    }

    /** The report's value; on errors, each error with its position, and exit 1. */
    private static <T> T check(Report<T> report) {
        // Stricter than the report's own rule: a value that arrives with errors still ends the
        // program.
        if (report.getValueOrNull() == null || !report.getErrors().isEmpty()) exitWithErrors(report.getErrors());
        return report.getValueOrNull();
    }

    private static void exitWithErrors(List<ScriptError> errors) {
        // Each error prints as its region, then the message.
        for (ScriptError error : errors) System.err.println(error.getRegion() + ": " + error.getMessage());
        System.exit(1);
    }

    private static void fail(String message) {
        System.err.println(message);
        // Exit code 2 marks bad arguments, and exit code 1 marks script errors.
        System.exit(2);
    }
}
