parser grammar DxScriptParser;

options { tokenVocab = DxScriptLexer; }

// Newlines never reach the parser: ';' is an optional separator, and FileBuilder rejects two
// statements on one line without it, so ';' must stay out of the statement rules.
scriptFile
    : SEMI* (module SEMI*)? (imports+=importing SEMI*)* stmts? (funs+=fun SEMI*)* EOF
    ;

exprFile
    : expr EOF
    ;

module
    : MODULE moduleParts+=name (DOT moduleParts+=name)*
    ;

importing
    : IMPORT parts+=name (DOT parts+=name)* (DOT wildcard=MUL)?
    ;

fun
    : FUN name block
    ;

stmt
    : kind=(IN | DEF | OUT | SET) valName=name? (COLON isConst=CONST? valType=type)? (ASSIGN val=expr)? (DEFAULT dflt=expr)?  # stmtDefine
    | ifStmt                                            # stmtIf
    | valName=name ASSIGN expr                          # stmtAssign
    | directive=name val=expr                           # stmtDirective
    | directive=name valName=name ASSIGN val=expr       # stmtNamedDirective
    ;

ifStmt
    : IF cond=expr trueBlock=block (ELSE falseBlock=block)?     # ifElseStmt
    | IF cond=expr trueBlock=block ELSE otherIf=ifStmt          # ifElseIfStmt
    ;

block
    : LC SEMI* stmts? RC
    ;

stmts
    : (stmtList+=stmt SEMI*)+
    ;

type
    : name args?                                        # typeNamed
    | recType (kind=(PURE | LIGHT | TICKER) resultType=type)?  # typeFunc
    ;

// Without a kind arrow the field list is a record type.
recType
    : LP (fields+=recField (COMMA fields+=recField)*)? RP
    ;

recField
    : (paramName=name COLON)? isConst=CONST? paramType=type isOpt=ASSIGN?
    ;

// Earlier alternatives bind tighter; binary operators are left-associative.
expr
    : primary                                           # exprPrim
    | op=(ADD | SUB | NOT) primary                      # exprUnaryOp
    | l=expr op=(MUL | DIV | MOD) r=expr                # exprOpMulti
    | l=expr op=(ADD | SUB) r=expr                      # exprOpAddi
    | l=expr op=(LT | GT | LE | GE) r=expr              # exprOpRel
    | l=expr op=(EQ | NQ) r=expr                        # exprOpEq
    | l=expr AND r=expr                                 # exprOpAnd
    | l=expr OR r=expr                                  # exprOpOr
    | ifExpr                                            # exprIf
    ;

ifExpr
    : IF LP c=expr RP t=expr ELSE f=expr
    ;

primary
    : literal                                           # exprLit
    | name args?                                        # exprCall
    | LP expr RP                                        # exprParen
    | primary DOT name args?                            # exprDot
    | AMP name args?                                    # exprSpec
    | OUT                                               # exprOut
    | LS (items+=expr (COMMA items+=expr)*)? RS         # exprArr
    | primary LS shift=expr RS                          # exprShift
    ;

args
    : LP (COMMA? argList+=arg)* RP
    ;

arg
    : (argName=name ASSIGN)? argVal=expr
    ;

name
    : ID
    ;

literal
    : bool                                              # literBool
    | num                                               # literNum
    | str                                               # literStr
    ;

bool
    : TRUE
    | FALSE
    ;

num
    : NUM
    ;

str
    : STR
    ;
