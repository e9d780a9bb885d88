<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/testResults">
		<table class="xunit">
			<tr><th>test</th><th>total</th><th>run</th><th>success</th><th>exception</th><th>assert</th><th>time</th></tr>
			<xsl:for-each select="test">
				<tr><td><xsl:value-of select="id"/></td><xsl:apply-templates select="results"/></tr>
			</xsl:for-each>
			<tr><th>total</th><xsl:apply-templates select="totalResults"/></tr>
		</table>
	</xsl:template>
	<xsl:template match="results|totalResults">
		<td><xsl:value-of select="testTotal"/></td>
		<td><xsl:value-of select="testRun"/></td>
		<td><xsl:value-of select="testSuccess"/></td>
		<td><xsl:value-of select="testFailException"/></td>
		<td><xsl:value-of select="testFailAssert"/></td>
		<td><xsl:value-of select="testTotalTime"/></td>
	</xsl:template>
</xsl:stylesheet>
