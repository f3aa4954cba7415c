@echo off
rem Machine startup script of the recovered Windows guest (registered by prepare_vm_windows.sh).
rem Installs the guest tools staged beside it once: through Install_Qemu_Guest_Agent.ps1, or on
rem XP/2003 (drivers\VARIANT.txt, no agent there) by pointing Plug and Play at the staged VirtIO
rem drivers. installed.txt marks a finished run; install.log holds the output.
setlocal
set HERE=%~dp0
if exist "%HERE%installed.txt" exit /b 0
if exist "%HERE%drivers\VARIANT.txt" goto legacy

powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%HERE%Install_Qemu_Guest_Agent.ps1" >> "%HERE%install.log" 2>&1
if errorlevel 1 exit /b 1
echo done> "%HERE%installed.txt"
exit /b 0

:legacy
set DEVICEPATH=%%SystemRoot%%\inf
for /d %%D in ("%HERE%drivers\*") do call set DEVICEPATH=%%DEVICEPATH%%;%%~fD
reg add "HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion" /v DevicePath /t REG_EXPAND_SZ /d "%DEVICEPATH%" /f >> "%HERE%install.log" 2>&1
if errorlevel 1 exit /b 1
echo done> "%HERE%installed.txt"
exit /b 0
