/*
 * Evaluates a calculator expression given as command arguments. open turns each argument into a
 * step on an ArgStack (operator, PUSH, POP, swap, =name output or constant), and process runs
 * those steps in order and stores each output in the results table. The first argument is taken as
 * the results label unless some argument names an output with a leading '='. The value type and
 * radix chosen in open decide which value array process uses and how output formats each number.
 */
package nxm.sys.intr;

import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Data;
import nxm.sys.lib.Intrinsic;
import nxm.sys.libm.ArgStack;
import nxm.sys.libm.Argument;
import nxm.sys.libm.Operator;
import nxm.sys.libm.Operators;

//- STOP
//: On-line calculator
//- START
public class Calculator extends Intrinsic
	implements
		DataTypes
{
	@Override
	public int open()
	{
		int narg = MA.numberOf();
		char type = 'D';
		// Radix is reset on each open. /BIN is tested after /HEX, so it wins when both are given.
		// Either switch changes the default type to L, which /TYPE can still override.
		radix = 10;

		if(MA.getState("/HEX"))
		{
			radix = 16;
			type = 'L';
		}

		if(MA.getState("/BIN"))
		{
			radix = 2;
			type = 'L';
		}

		type = MA.getU("/TYPE","" + type).charAt(0);
		formatString = MA.getCS("/NFORM",M.getResultsFloatPtFormatStr());

		// With /REUSE (on by default) and an unchanged type, the existing stack is cleared and
		// re-parsed. The earlier useLabel and toScreen values are kept.
		if(calc != null && type == calc.type && MA.getState("/REUSE",true))
		{
			calc.clear();
		}
		else
		{
			calc = new ArgStack(narg,narg,type,1,0);

			toScreen = verbose || ((M.macro == null) ? true : false);

			useLabel = true;
			for(int i = 1; i <= narg; i++)
			{
				if(MA.getU(i).startsWith("="))
				{
					useLabel = false;
				}
			}

			if(useLabel && !Character.isLetter(MA.getU(1).charAt(0)))
			{
				M.error("Calculator results label must start with a letter");
			}
		}

		for(int i = 1; i <= narg; i++)
		{
			if(useLabel && i == 1)
			{
				continue;
			}

			String str = MA.getU(i);
			Operator op = Operators.get(str);

			if(op != null)
				calc.parseOperator(str,op);

			else if(str.equals("PUSH"))
				calc.parsePush();
			else if(str.equals("POP"))
				calc.parsePop();
			else if(str.equals("<>"))
				calc.parseSwap();
			else if(str.startsWith("="))
				calc.parseStackOut(str.substring(1));
			else
				calc.parseConstant(str,this);
		}

		// The label's output step is parsed after every other step, so it runs last.
		if(useLabel)
		{
			calc.parseStackOut(MA.getU(1));
		}

		calc.parseDone();

		return 0;
	}

	@Override
	public int process()
	{
		// A type other than D, F or L matches no case, so no step runs.
		switch(calc.type)
		{
			case 'D':
				for (int i = 0; i < calc.nArgs; i++)
				{
					Argument arg = calc.args[i];
					// Kind 12 steps emit element 0 of the value array under their name; every
					// other step applies its operator to that array.
					if(arg.kind == 12)
						output(arg.name,new Data(arg.dv[0]));
					else
						arg.op.process(arg.dv,arg.size,arg.mode);
				}
				break;
			case 'F':
				for (int i = 0; i < calc.nArgs; i++)
				{
					Argument arg = calc.args[i];
					if(arg.kind == 12)
						output(arg.name,new Data(arg.fv[0]));
					else
						arg.op.process(arg.fv,arg.size,arg.mode);
				}
				break;
			case 'L':
				for (int i = 0; i < calc.nArgs; i++)
				{
					Argument arg = calc.args[i];
					if(arg.kind == 12)
						output(arg.name,new Data(arg.lv[0]));
					else
						arg.op.process(arg.lv,arg.size,arg.mode);
				}
				break;
		}

		return 9;
	}

	private void output(String name, Data data)
	{
		data.resetMode();
		Object value = data;
		// A non-decimal radix takes precedence over /NFORM. The text printed is whatever setKey
		// returns, not the formatted value itself.
		if(radix != 10)
			value = data.toString(0, 1, radix);
		else if (formatString != null)
			value = data.toString(formatString);
		value = M.results.setKey(name, value);
		if(toScreen)
			M.println("Calc: " + name + " = " + value);
	}

	private ArgStack calc;
	private boolean useLabel;
	private boolean toScreen;
	private int radix = 10;
	private String formatString;
}
