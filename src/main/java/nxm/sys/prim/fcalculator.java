/*
 * Evaluates a stack-based expression element by element over chunks of data files. open turns each
 * argument into an ArgStack entry: operators, PUSH, POP and the <> swap, input files for names
 * with a < prefix or bare names, output files for names with a > prefix, and constants or
 * variables. Each process call walks the entries in argument order, reading inputs, applying
 * operators and writing outputs as it meets them. Files are kept in dfs, each linked to its entry
 * through arg.info, and xfer holds the shared chunk length.
 */
package nxm.sys.prim;

import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.libm.ArgStack;
import nxm.sys.libm.Argument;
import nxm.sys.libm.Operator;
import nxm.sys.libm.Operators;

public class fcalculator extends Primitive implements DataTypes {
	private ArgStack calc;
	/**
	 * Element count actually delivered in the current chunk; it starts each process call at xfer
	 * and is the count written to every output.
	 */
	private int      xfero;
	private char     type;
	private DataFile[] dfs;
	private int ndf = 0;
	/**
	 * Index in dfs of the input whose layout output files copy and whose header they can take; it
	 * stays -1 until an input is opened.
	 */
	private int idf = -1;
	private boolean hasInput;
	private boolean propHeader = true;

	@Override
    public int open() {
		int narg = MA.numberOf();
		boolean monitor = MA.getState("/MON", false);
		type = MA.getU("/TYPE", "F").charAt(0);
		xfer = MA.getL("/TL", 1024);
		calc = new ArgStack(narg, narg, type, xfer, 0);

		dfs = new DataFile[narg];

		propHeader = MA.getState("/PROPHEADER", propHeader);
		// if any argument has a > prefix it names the output file,
		// otherwise the first argument is the output file
		boolean useLabel = true;
		for(int i = 1; i <= narg; i++) {
			if (MA.getU(i).startsWith(">")) {
				useLabel = false;
			}
		}

		for (int i = 1; i <= narg; i++) {
			// The label output is skipped here and opened after all inputs, so that it can be
			// shaped after the template input.
			if (useLabel && i == 1) {
				continue;
			}

			String str = MA.getU(i);
			Operator op = Operators.get(str);

			if (op != null) {
				calc.parseOperator(str, op);
			} else if (str.equals("PUSH")) {
				calc.parsePush();
			} else if (str.equals("POP")) {
				calc.parsePop();
			} else if (str.equals("<>")) {
				calc.parseSwap();
			} else if (str.startsWith("<")) {
				parseFileIn(MA.getCS(i).substring(1));
			} else if (str.startsWith(">")) {
				parseFileOut(MA.getCS(i).substring(1));
			} else if (calc.parseConstant(str, this, true, monitor)) {
				// NOOP
			} else {
				parseFileIn(MA.getCS(i));
			}
		}

		if (useLabel) {
			// Opened last so idf already names a template input, rather than falling back to the
			// 1000/SF default.
			parseFileOut(MA.getCS(1));
		}
		calc.parseDone();
		
		if(!hasInput) {
			calc.badArg("Need at least one input file");
		}
		return 0;
	}

	@Override
    public int process() {
		// Starts at the current chunk length; dataIn lowers it if any input comes up short.
		xfero = xfer;

		int eofs = 0;
		for (int i = 0; i < calc.nArgs; i++) {
			Argument arg = calc.args[i];

			// argument kinds: 11 = input file, 12 = output file, 3 = variable
			if (arg.kind == 11) {
				eofs += dataIn(arg);
			} else if (arg.kind == 12) {
				dataOut(arg);
			} else if (arg.kind == 3) {
				updateVariable(arg);
			} else {
				// Once an input has ended short, later operators process only the shortened xfer
				// elements.
				if (eofs > 0) {
					arg.size = xfer;
				}

				switch (calc.type) {
				case 'F':
					arg.op.process(arg.fv, arg.size, arg.mode);
					break;
				case 'D':
					arg.op.process(arg.dv, arg.size, arg.mode);
					break;
				case 'L':
					arg.op.process(arg.lv, arg.size, arg.mode);
					break;
				case 'I':
				case 'B':
				case 'Y':
				default:
					break;
				}
			}
		}

		// An input that ended during this call makes it return 9, even when a partial chunk was
		// processed.
		return eofs > 0 ? 9 : 0;
	}

	@Override
    public int close() {
		for (int i = 0; i < ndf; i++) {
			// Closes inputs and outputs alike; resetting ndf means a second close does nothing.
			dfs[i].close();
		}
		ndf = 0;
		return 0;
	}

	// This function opens an input file and adjusts xfer accordingly.
	private void parseFileIn(String name) {
		DataFile df = new DataFile();

		df.init(this, name, "1000,2000", "S#,C#,V#", 0);
		df.open(1);
		addProgressFeed(df);
		
		int nxfer = xfer;
		// type class 1 = type 1000 file, 2 = type 2000 file
		if (df.typeClass == 1) {
			// A type 1000 input lowers xfer to its size when that is smaller; for example, xfer
			// 1024 and a 300-element file give 300.
			double numElem = df.getSize();
			if (numElem > 0) {
				nxfer = (int) Math.ceil(Math.min(nxfer, numElem));
			}
			xfer = nxfer;
		}
		if (df.typeClass == 2) {
			// A type 2000 input is read one frame at a time, and its stack entry holds subsize
			// elements.
			nxfer = df.getSubSize();
			xfer = 1;
		}
		df.buffer = df.getDataBuffer(xfer, (byte) type);

		Argument arg = calc.parseStackIn(name, df.buffer, nxfer);
		// The latest input read in multi-element chunks or by frames becomes the template;
		// otherwise the first input does.
		if (xfer > 1 || df.typeClass == 2 || idf < 0) {
			idf = ndf;
		}
		arg.info = ndf;

		dfs[ndf++] = df;

		hasInput = true;
	}

	// This function sets up an output file.
	private void parseFileOut(String name) {
		DataFile df = new DataFile();

		if (idf >= 0) {
			df.init(this, name, dfs[idf], 0);
		} else {
			df.init(this, name, "1000", "SF", 0);
		}
		// The output format follows the calculator type, overriding anything copied from the
		// template.
		df.setFormat(calc.getFormat());
		df.open(2);
		df.buffer = df.getDataBuffer(xfer, (byte) type);

		Argument arg = calc.parseStackOut(name);
		arg.info = ndf;

		dfs[ndf++] = df;
	}

	// This function reads a chunk of input from a file.
	// The return value is 1 if the end of file is encountered
	// and 0 otherwise.
	private int dataIn(Argument arg) {
		boolean reachedEnd = false;
		DataFile df = dfs[arg.info];
		int ngot = df.read(df.buffer);
		if (ngot < 0) {
			// A negative read means nothing is left, so outputs write zero elements.
			xfero = 0;
			return 1;
		}

		if (ngot < xfero) {
			// A short read shrinks the chunk for this call and later ones, and marks the end.
			xfer = ngot;
			xfero = ngot;
			reachedEnd = true;
		}

		if (type == 'F') {
			df.buffer.toArray(arg.fv[0]);
		} else if (type == 'D') {
			df.buffer.toArray(arg.dv[0]);
		} else if (type == 'L') {
			df.buffer.toArray(arg.lv[0]);
		}

		return (reachedEnd) ? 1 : 0;
	}

	private void updateVariable(Argument arg) {
		// The variable is re-evaluated from its name on every chunk.
		Data data = (Data) Convert.s2o(arg.name, type, this);

		if (type == 'F') {
			data.toArray(arg.fv[0]);
		} else if (type == 'D') {
			data.toArray(arg.dv[0]);
		} else if (type == 'L') {
			data.toArray(arg.lv[0]);
		}
	}

	// This function writes a chunk of output to a file.
	private void dataOut(Argument arg) {
		DataFile df = dfs[arg.info];

		if (idf >= 0 && propHeader) {
			// The template input's header is copied only when /PROPHEADER allows it.
			df.buffer.setHeader(dfs[idf].buffer.getHeader());
		}

		if (type == 'F') {
			df.buffer.fromArray(arg.fv[0]);
		} else if (type == 'D') {
			df.buffer.fromArray(arg.dv[0]);
		} else if (type == 'L') {
			df.buffer.fromArray(arg.lv[0]);
		}

		// Writes xfero elements, the count actually read in this call.
		df.write(df.buffer, xfero);
	}
}
