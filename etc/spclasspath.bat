@echo off
rem Prints the service proxy's classpath: the jars of the install's plugins folder, which lies
rem beside the workspace given as the first argument.
setlocal enabledelayedexpansion
set CP=
for %%j in ("%~1\..\plugins\*.jar") do (
	if defined CP (set "CP=!CP!;%%~fj") else (set "CP=%%~fj")
)
echo !CP!
